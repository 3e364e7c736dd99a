/*
 * Keeps the current patient configuration in one process-wide slot that callers set, read and
 * clear; it starts out null.
 */
package com.calvirio.network.patient

object PatientConfigRepository {

    @get:JvmName("patientConfig") @set:JvmName("patientConfig")
    var patientConfig: ConfigApi.PatientConfig? = null

    fun getPatientConfig() = patientConfig

    fun setPatientConfig(config: ConfigApi.PatientConfig?) { patientConfig = config }

    fun clear() {
        patientConfig = null
    }
}
