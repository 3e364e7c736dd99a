package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * Body of POST security/username: the username chosen during registration.
 */
data class PostUsername(
    @SerializedName("userName")
    val username: String
)
