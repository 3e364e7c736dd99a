/*
 * Maps stat period strings to constants, and each @SerialName is the exact text
 * kotlinx.serialization reads and writes.
 */
package com.calvirio.network.stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PeriodType {
    @SerialName("Pre-Surgery")
    PRE_SURGERY,

    @SerialName("5-days")
    FIVE_DAYS,

    @SerialName("All-Days")
    ALL_DAYS,

    @SerialName("1-month-avg")
    LAST_MONTH,

    @SerialName("1-week-avg")
    LAST_WEEK,

    @SerialName("last-update")
    LAST_UPDATE,

    UNKNOWN;
}
