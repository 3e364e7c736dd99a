package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/** Server response to a password change. */
data class PasswordChangeResponse(
    @SerializedName("data")
    val data: String
)
