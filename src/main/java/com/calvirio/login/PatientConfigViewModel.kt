/*
 * Exposes the patient config as LiveData. It uses the repository's cached config when there is
 * one, and otherwise the ConfigApi.config stream. A success-only stream is derived from it, and
 * the feature flags are read from its current value.
 */
package com.calvirio.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.calvirio.network.Resource
import com.calvirio.network.asSuccess
import com.calvirio.network.patient.ConfigApi
import com.calvirio.network.patient.PatientConfigRepository
import com.calvirio.utils.filterNotNull

class PatientConfigViewModel : ViewModel() {

    /**
     * The liveData block runs only once the LiveData gains an active observer. A cached config
     * emits a single Success, while a missing one hands all updates over to ConfigApi.config.
     */
    val patientConfig: LiveData<Resource<ConfigApi.PatientConfig>> = liveData {
        PatientConfigRepository.patientConfig?.let {
            emit(Resource.Success(it))
        } ?: emitSource(ConfigApi.config)
    }

    /**
     * asSuccess turns non-success resources into null, and filterNotNull drops those, so observers
     * see only loaded configs.
     */
    val patientConfigSuccess: LiveData<ConfigApi.PatientConfig> by lazy {
        val config = patientConfig.map { resource ->
            resource.asSuccess()
        }
        config.filterNotNull()
    }

    val showRosa: Boolean
        get() {
            // This reads the value synchronously. The result is false before anything has observed
            // patientConfig, while loading, on failure, or when features is null.
            patientConfig.value?.asSuccess()?.let { patientConfig ->
                patientConfig.features?.let {
                    return it.hasRosaContent
                }
            }
            return false
        }

    val hasPersonaIQ: Boolean
        get() {
            patientConfig.value?.asSuccess()?.let { patientConfig ->
                patientConfig.features?.let {
                    return it.hasPersonaIQ
                }
            }
            return false
        }
}
