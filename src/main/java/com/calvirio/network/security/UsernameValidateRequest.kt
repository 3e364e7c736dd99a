package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * Body of POST security/username:validate: the username to check.
 */
data class UsernameValidateRequest(
    @SerializedName("userName")
    val username: String
)
