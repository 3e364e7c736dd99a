/*
 * Gson model whose steps entry is read from the capitalised "Steps" key.
 */
package com.calvirio.network.stats

import com.google.gson.annotations.SerializedName

data class LatestDates(
        @SerializedName("Steps") val steps: LatestDate
)
