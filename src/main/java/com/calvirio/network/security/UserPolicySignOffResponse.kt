/*
 * Gson-mapped sign-off result that exposes the JSON field data as a string.
 */
package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

data class UserPolicySignOffResponse (
        @SerializedName("data")
        val data: String
)
