/*
 * Request body holding one password string under the JSON key "password".
 */
package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

data class PasswordChangeRequest(
    @SerializedName("password")
    val password: String
)
