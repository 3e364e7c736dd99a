/*
 * Holds latest statistic dates, read by Gson from statisticLastUpdatedDates.
 */
package com.calvirio.network.stats

import com.google.gson.annotations.SerializedName

data class StatisticLastDates(
    @field:SerializedName("statisticLastUpdatedDates")
    val latestDates: LatestDates
)
