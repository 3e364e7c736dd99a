/*
 * Gson writes these fields under the keys userName, password, timeZoneOffset and deviceInfo as the
 * login request body.
 */
package com.calvirio.network.login

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("userName") private val username: String,
    @SerializedName("password") private val password: String,
    @SerializedName("timeZoneOffset") val tzOffset: Int,
    @SerializedName("deviceInfo") private val deviceInfo: DeviceInfo
)
