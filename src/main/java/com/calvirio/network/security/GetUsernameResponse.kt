package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * The user's username, as returned by GET security/username.
 */
data class GetUsernameResponse(
    @SerializedName("userName")
    val username: String
)
