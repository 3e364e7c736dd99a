/*
 * Request body holding the password to check, under the JSON key "password".
 */
package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

data class PasswordValidateRequest(
    @SerializedName("password")
    val password: String
)
