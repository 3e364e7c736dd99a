/*
 * Each entry pairs a hostname with the country codes it lists.
 */
package com.calvirio.network.login

import com.google.gson.annotations.SerializedName

data class RegionalServers(
    @SerializedName("countryCodes") val countryCodes: List<String>,
    @SerializedName("hostname") val hostname: String
)
