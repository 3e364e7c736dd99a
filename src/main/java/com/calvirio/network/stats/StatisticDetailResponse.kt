/*
 * Holds a patient's deserialized statistics and finds one detail by data type and period type
 * through a lazily built two-level index.
 */
package com.calvirio.network.stats

import kotlinx.serialization.Serializable

@Serializable
data class StatisticDetailResponse(
    val patientId: Int,
    val daysSinceTilSurgery: Int?,
    val fromDate: String?,
    val toDate: String?,
    val difficultyLast3Days: Double?,
    val difficultyAllDays: Double?,
    val details: ArrayList<Detail>
) {
    // Known details indexed by data type, then by period type; later entries win on duplicates
    private val detailsByType: Map<DataType, Map<PeriodType, Detail>> by lazy {
        // Computed once, on the first lookup.
        details.filter { it.periodType != PeriodType.UNKNOWN && it.dataType != DataType.UNKNOWN }.groupBy { it.dataType }.mapValues {
            it.value.associateBy { detail ->
                detail.periodType
            }
        }
    }

    /**
     * Returns null for combinations that are absent and for UNKNOWN types, because the index
     * filters those out.
     */
    fun detailForPeriod(periodType: PeriodType, dataType: DataType): Detail? {
        return detailsByType[dataType]?.get(periodType)
    }
}
