/*
 * Gson model wrapping a single latest-date string from the server.
 */
package com.calvirio.network.stats

import com.google.gson.annotations.SerializedName

data class LatestDate(
        @SerializedName("latestDate") val latestDate: String
)
