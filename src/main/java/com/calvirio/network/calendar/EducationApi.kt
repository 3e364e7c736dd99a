/*
 * Reports that a to-do education item is complete for the current patient and exposes the outcome
 * as observable LiveData. postEducationComplete first emits Loading, then combines the item's tick
 * signature and event date with the patient id from PatientRepository into a request body for a
 * POST. The request's listeners later post Success or Error. Without a stored patient id no
 * request is sent and an Error is posted instead.
 */
package com.calvirio.network.calendar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.repository.PatientRepository

class EducationApi {

    /**
     * Gson writes the tick field under the JSON key tickSignature; the two nullable strings may be
     * null.
     */
    data class EducationCompleteRequest(
        @SerializedName("tickSignature") val tick: String?,
        @SerializedName("userId") val userId: Int,
        @SerializedName("eventDate") val eventDate: String?
    )

    data class EducationCompleteResponse(
        @SerializedName("data") val data: String
    )

    companion object {

        @JvmStatic
        fun postEducationComplete(item: TodoItem): LiveData<Resource<EducationCompleteResponse>> {
            val ret = MutableLiveData<Resource<EducationCompleteResponse>>()
            ret.postValue(Resource.Loading)

            // The let block, and so the request, runs only when getPatientId returns a non-null
            // id.
            val patientId = PatientRepository.getPatientId()?.let {
                val request = EducationCompleteRequest(item.tickSignature, it, item.eventDate)

                ZimmerRequest(
                    EducationCompleteResponse::class.java,
                    Object::class.java
                )
                    .setListener { response ->
                        ret.postValue(Resource.Success(response))
                    }.setErrorListener { error ->
                        ret.postValue(Resource.Error(error))
                    }
                    .setBody(request)
                    .post("calendar/patient:education-complete")
            }
            // No patient id available: report an error instead of sending the request
            if (patientId == null) {
                // Because postValue is used, the earlier Loading may be replaced by this Error
                // before observers see it.
                ret.postValue(Resource.Error(ZimmerError(ZimmerError.ERROR_NO_PATIENT_ID)))
            }

            return ret
        }

    }
}
