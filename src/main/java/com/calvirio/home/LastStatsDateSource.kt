/*
 * Supplies the last stats date as LiveData by returning LastDateApi.lastDate(). It takes the shape
 * of a function from a patient config.
 */
package com.calvirio.home

import androidx.lifecycle.LiveData
import com.calvirio.network.Resource
import com.calvirio.network.patient.ConfigApi
import com.calvirio.network.stats.LastDateApi
import java.util.Date

internal object LastStatsDateSource : (ConfigApi.PatientConfig) -> LiveData<Resource<Date>> {
    override fun invoke(patientConfig: ConfigApi.PatientConfig): LiveData<Resource<Date>> =
        LastDateApi.lastDate()
}
