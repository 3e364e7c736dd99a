package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * Request data class for our API.
 *
 * @property mode Authorization mode of the endpoint, e.g. "device_or_ip". Required
 * @property userType Specifies the user type you want to generate activation code for
 * @property phoneNumber Phone number to send the SMS with provided activation code.
 * @property countryCode Country code to help set to the phoneNumber
 */
data class ActivationCodeSendRequest(

  @SerializedName("mode")
  val mode: String,

  @SerializedName("userType")
  val userType: String = "patient",

  @SerializedName("phoneNumber")
  val phoneNumber: String? = null,

  @SerializedName("countryCode")
  val countryCode: String? = null,

  @SerializedName("userName")
  val userName: String? = null,

  @SerializedName("year")
  val year: Int? = null,

  @SerializedName("month")
  val month: Int? = null,

  @SerializedName("day")
  val day: Int? = null
) {
  constructor(requestType: String, phone: String? = null, countryCode: String? = null, username: String? = null, birthYear: Int? = null, birthMonth: Int? = null, birthDay: Int? = null) :
    this(mode = requestType, phoneNumber = phone, countryCode = countryCode, userName = username, year = birthYear, month = birthMonth, day = birthDay)
}
