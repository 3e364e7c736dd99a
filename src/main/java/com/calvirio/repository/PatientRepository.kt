/*
 * Holds the current patient in a shared LiveData and refreshes it from PatientApi. The patient id
 * comes from the JWT claims in EncryptedPreferences. refreshPatient fetches by that id and posts a
 * success to both the shared patient and a per-call LiveData, while errors go only to the per-call
 * one. clear resets the shared value to null.
 */
package com.calvirio.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.patient.PatientApi
import com.calvirio.utils.EncryptedPreferences

class PatientRepository {

    companion object {
        /**
         * Shared by all callers through the companion object; only successful refreshes and clear
         * write to it.
         */
        val patient = MutableLiveData<PatientApi.PatientItems>()

        fun getPatientId(): Int? {
            // Any exception while reading the claims becomes null, which refreshPatient reports as
            // ERROR_NO_PATIENT_ID.
            return try {
                EncryptedPreferences.getJwtClaims().userId
            } catch (e: Exception) {
                null
            }
        }

        fun clear() {
            patient.postValue(null)
        }

        fun refreshPatient(backgroundRefresh: Boolean): LiveData<Resource<PatientApi.PatientItems>> {

            //Unless refreshing in the background, returns Loading status until the handler posts a new value
            val returnData = if (backgroundRefresh) {
                // A background refresh starts with no value, so observers see nothing until
                // Success or Error is posted.
                MutableLiveData<Resource<PatientApi.PatientItems>>()
            } else {
                MutableLiveData<Resource<PatientApi.PatientItems>>(Resource.Loading)
            }

            val patientId = getPatientId()
            patientId?.let {
                PatientApi.getPatient(patientId = it) {
                    // Loading callbacks are ignored, so a foreground call's initial Loading stays
                    // until the result arrives.
                    when (it) {
                        is Resource.Loading -> { }
                        is Resource.Success -> {
                            patient.postValue(it.data)
                            returnData.postValue(it)
                        }
                        is Resource.Error -> {
                            returnData.postValue(it)
                        }
                    }
                }
            }
            // Without an id, no request is sent and an error is posted instead.
            patientId ?: run {
                returnData.postValue(Resource.Error(ZimmerError(ZimmerError.ERROR_NO_PATIENT_ID)))
            }
            return returnData
        }
    }
}
