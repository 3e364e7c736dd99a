package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * Send response data class for our API
 *
 * @property requestId Internal ID of the activation code request
 */
data class ActivationCodeSendResponse(

  @SerializedName("requestID")
  val requestId: String
)
