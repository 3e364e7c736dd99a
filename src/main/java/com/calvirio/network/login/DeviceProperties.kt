package com.calvirio.network.login

import com.google.gson.annotations.SerializedName

/**
 * A named device property sent with the login, e.g. ("ScreenWidth", "411").
 */
data class DeviceProperties(
    @SerializedName("name")
    private val name: String,
    @SerializedName("value")
    private val value: String
)
