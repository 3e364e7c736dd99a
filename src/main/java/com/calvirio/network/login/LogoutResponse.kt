/*
 * Gson reads the logout reply's date key into the data property.
 */
package com.calvirio.network.login

import com.google.gson.annotations.SerializedName

data class LogoutResponse(
    @SerializedName("date") val data: String
)
