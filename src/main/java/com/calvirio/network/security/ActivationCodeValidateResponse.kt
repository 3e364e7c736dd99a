package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * Validate response data class for our activation code API.
 *
 * @property jwt Auth token
 */
data class ActivationCodeValidateResponse(

  @SerializedName("jwt")
  val jwt: String
)
