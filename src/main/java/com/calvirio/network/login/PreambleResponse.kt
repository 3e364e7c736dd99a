/*
 * Gson parses the preamble reply into version strings and a list of regional server entries.
 */
package com.calvirio.network.login

import com.google.gson.annotations.SerializedName

data class PreambleResponse(
    @SerializedName("apiVersion") val apiVersion: String,
    @SerializedName("androidVersion") val androidVersion: String,
    @SerializedName("regionalServers") val regionalServers: List<RegionalServers>
)
