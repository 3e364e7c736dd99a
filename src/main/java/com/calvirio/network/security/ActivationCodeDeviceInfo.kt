package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * Device info data class for our API.
 *
 * @property model the device model (e.g. Nexus 6P, Galaxy S21, etc.)
 * @property vendorId an id from Firebase that is used to send push notifications
 * @property appVersion the current version of the app (e.g. 4.3.0, 1.0.0, etc.)
 */
data class ActivationCodeDeviceInfo(

  @SerializedName("model")
  private val model: String,

  @SerializedName("vendorId")
  private val vendorId: String,

  @SerializedName("appVersion")
  private val appVersion: String
)
