/*
 * Gson maps the login reply here, with isValid defaulting to false and numberOfQueries to zero.
 */
package com.calvirio.network.login

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("isValid") val valid: Boolean = false,
    @SerializedName("numberOfQueries") val numberOfQueries: Int = 0,
    @SerializedName("message") private val _message: String? = null,
    @SerializedName("jwt") private val _jwt: String? = null,
    @SerializedName("userId") private val _userId: String? = null
) {
    /**
     * Each getter returns an empty string when its backing field is null.
     */
    val message: String
        get() = _message ?: ""

    val jwt: String
        get() = _jwt ?: ""

    val userId: String
        get() = _userId ?: ""
}
