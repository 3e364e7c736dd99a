package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * Request data class for our API.
 *
 * @property requestId Internal ID of the activation code request. Returned by the activation
 * code send endpoint after activation code is sent
 * @property securityCode Freshly generated activation code that was sent to the patient's mobile
 * phone number
 * @property deviceInfo The device details used for push notifications and to check app versions
 */
data class ActivationCodeValidateRequest(

  @SerializedName("requestID")
  val requestId: String,

  @SerializedName("securityCode")
  val securityCode: String,

  @SerializedName("deviceInfo")
  val deviceInfo: ActivationCodeDeviceInfo
)
