package com.calvirio.network.patient

object PatientConfigRepository {

    /**
     * Held only in memory; null means no config has been loaded.
     */
    var patientConfig: ConfigApi.PatientConfig? = null

    fun clear() {
        patientConfig = null
    }
}
