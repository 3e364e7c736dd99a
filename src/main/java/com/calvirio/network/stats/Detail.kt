/*
 * Holds one statistic entry decoded by kotlinx.serialization; missing enum keys fall back to
 * UNKNOWN, and the nullable number and date fields may hold null.
 */
package com.calvirio.network.stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Detail(
        @SerialName("periodType") val periodType: PeriodType = PeriodType.UNKNOWN,
        @SerialName("dataType") val dataType: DataType = DataType.UNKNOWN,
        @SerialName("dataValue") val dataValue: Double?,
        @SerialName("deltaFromPrevious") val deltaFromPrevious: Double?,
        @SerialName("trend") val trend: StatTrend = StatTrend.UNKNOWN,
        @SerialName("createdDate") val createdDate: String?
) {
    /**
     * Computed from dataType on every read and has no backing field, so kotlinx.serialization
     * neither writes nor reads it.
     */
    val collectionSource: CollectionSource?
        get() = dataType.collectionSource
}
