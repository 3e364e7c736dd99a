/*
 * Builds patient statistics requests that read the patient id from PatientRepository, validate it
 * as non-null and return what dispatchLive yields. filteredDailyStats queries the v2 stats
 * endpoint for a date range and a list of types. dailyStatsFor narrows that map to one type.
 */
package com.calvirio.network.stats

import androidx.lifecycle.map
import com.calvirio.network.RequestBuilder
import com.calvirio.network.ZimmerError
import com.calvirio.network.asSuccess
import com.calvirio.repository.PatientRepository
import com.calvirio.stats.compose.graph.plusDays
import com.calvirio.utils.DateHelper
import com.calvirio.utils.unquote
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Date

object StatisticDetailsApi {

    private const val PatientId = "PatientId"
    private const val StartDate = "StartDate"
    private const val EndDate = "EndDate"
    private const val MeasurementFilter = "MeasurementDataTypeNames"

    /**
     * This call sends the id under userId, while filteredDailyStats uses PatientId.
     */
    fun statisticDetails() = PatientRepository.getPatientId().let { patientId ->
        RequestBuilder.get<StatisticDetailResponse>("stats/patient:statistic-details")
            .validateNotNull(patientId, ZimmerError.ERROR_NO_PATIENT_ID)
            .queryParams(
                "userId" to patientId.toString(),
            )
            .dispatchLive()
    }

    /**
     * Encodes the DataType as JSON and passes the result through unquote for use as a query value.
     */
    fun getSerialName(data: DataType) =
        Json.encodeToString(data).unquote()

    private fun filteredDailyStats(
        startDate: Date,
        endDate: Date = startDate.plusDays(7),
        measureFilters: List<DataType>
    ) = PatientRepository.getPatientId().let { patientId ->
        RequestBuilder.get<Map<DataType, DailyValues>>("stats/patient")
            .version("/v2/1/")
            .validateNotNull(patientId, ZimmerError.ERROR_NO_PATIENT_ID)
            .queryParams(
                PatientId to patientId.toString(),
                StartDate to DateHelper.toMachineFormat(startDate),
                EndDate to DateHelper.toMachineFormat(endDate),
                MeasurementFilter to measureFilters.joinToString {
                    // The default joinToString separator is comma plus space, so two types give
                    // "A, B".
                    getSerialName(it)
                }
            )
            .dispatchLive()
    }

    /**
     * Yields the values only for a success that contains dataType; any other resource, or a
     * missing key, maps to null.
     */
    fun dailyStatsFor(
        dataType: DataType,
        startDate: Date,
        endDate: Date = startDate.plusDays(7)
    ) = filteredDailyStats(startDate, endDate, listOf(dataType)).map { resource ->
        resource.asSuccess()?.get(dataType)?.values
    }
}
