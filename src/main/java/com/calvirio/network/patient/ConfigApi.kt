/*
 * Fetches the patient configuration from patient/config and exposes it as LiveData of Resource,
 * handing each successful result to PatientConfigRepository. The nested data classes mirror the
 * JSON reply through Gson names, and PatientConfig derives tab flags from its feature, category
 * and protocol parts.
 */
package com.calvirio.network.patient

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class ConfigApi {
    companion object {
        // A new request on every read, like getConfig().
        val config: LiveData<Resource<PatientConfig>>
            /**
             * JvmName renames the getter so its JVM signature does not clash with getConfig().
             */
            @JvmName("config") get() = getConfig()

        fun getConfig(): LiveData<Resource<PatientConfig>> {
            // There is no initial value, so observers see nothing until the request answers; no
            // Loading state is emitted.
            val data = MutableLiveData<Resource<PatientConfig>>()
            ZimmerRequest(
                PatientConfig::class.java,
                Any::class.java
            ).setListener(
                object : ZimmerRequest.Listener<PatientConfig> {
                    override fun onResponse(response: PatientConfig) {
                        // The config is stored before observers are notified of Success.
                        PatientConfigRepository.setPatientConfig(response)
                        // Assigning value is allowed only on the main thread, unlike postValue.
                        data.value = Resource.Success(response)
                    }
                }
            ).setErrorListener(
                object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        data.value = Resource.Error(error)
                    }
                }
            ).get("patient/config")

            return data
        }
    }

    data class PatientConfig(
        @SerializedName("features") val features: PatientFeatureConfig,
        @SerializedName("educations") val educations: AdherenceCategoryConfig,
        @SerializedName("surveys") val surveys: AdherenceCategoryConfig,
        @SerializedName("routines") val routines: AdherenceCategoryConfig,
        @SerializedName("protocols") val protocol: PatientProtocolConfig
    ) {
        /**
         * Any one condition is enough: with the category off and no ROSA content, an unassigned
         * protocol still shows the tab.
         */
        val showEducationTab: Boolean
            get() = educations.enabled || showRosaEducation || !isProtocolAssigned

        val showMessagingTab: Boolean
            get() = features.isMessagingEnabled

        val showRosaEducation: Boolean
            get() = features.hasRosaContent

        val isProtocolAssigned: Boolean
            get() = protocol.assigned
    }

    data class PatientFeatureConfig(
        @SerializedName("isPainTrackingEnabled") val isPainTrackingEnabled: Boolean,
        @SerializedName("isMessagingEnabled") val isMessagingEnabled: Boolean,
        @SerializedName("hasROSAEducationContent") val hasRosaContent: Boolean,
        @SerializedName("hasPersonaIQ") val hasPersonaIQ: Boolean
    )

    data class AdherenceCategoryConfig(
        @SerializedName("isCategoryEnabled") val enabled: Boolean,
        @SerializedName("isAdherenceEnabled") val showAdherence: Boolean
    )

    data class PatientProtocolConfig(
        @SerializedName("isProtocolAssigned") val assigned: Boolean
    )
}
