/*
 * Fetches the surgical protocol for the currently loaded patient and exposes it as LiveData.
 * getProtocol reads a snapshot of the patient from PatientRepository and needs both the patient
 * and its procedureDate. With both present it sends a GET to "protocol/protocol" with query
 * parameters, and the listeners post Success or Error. If either is missing, it posts an Error
 * with the matching code at once and sends no request.
 */
package com.calvirio.network.protocol

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.volley.DefaultRetryPolicy
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.repository.PatientRepository

class ProtocolApi {
    companion object{
        @JvmStatic
        fun getProtocol(eventType: String): LiveData<Resource<ProtocolResponse>> {
            val response = MutableLiveData<Resource<ProtocolResponse>>()
            // Loading is posted even when a guard below fails, so observers may see Loading
            // followed directly by an Error.
            response.postValue(Resource.Loading)
            (PatientRepository.patient.value)?.let {patient ->
                patient.procedureDate?.let { procedureDate ->
                    val params = mapOf(
                        "ProtocolId" to patient.protocolId.toString(),
                        "SxDate" to procedureDate,
                        "EventTypeEnum" to eventType
                    )
                    ZimmerRequest(ProtocolResponse::class.java, Any::class.java)
                        .setListener(object : ZimmerRequest.Listener<ProtocolResponse>{
                            override fun onResponse(data: ProtocolResponse) {
                                response.postValue(Resource.Success(data))
                            }

                        })
                        .setErrorListener(object: ZimmerRequest.ErrorListener<Any>{
                            override fun onErrorResponse(error: ZimmerError<Any>) {
                                response.postValue(Resource.Error(error))
                            }

                        })
                        .setQueryParams(params)
                        .setRetryPolicy(DefaultRetryPolicy(30000, 1, 1F))
                        .get("protocol/protocol")
                    // -10: the patient has no procedure date
                } ?: response.postValue(Resource.Error(ZimmerError(ZimmerError.ERROR_NO_SURGERY_DATE)))
                // -12: no patient loaded
            } ?: response.postValue(Resource.Error(ZimmerError(ZimmerError.ERROR_NO_PATIENT)))
            return response
        }
    }

    data class ProtocolResponse(
        @SerializedName("name")
        val name: String,
        @SerializedName("events")
        val events: ArrayList<ProtocolEvent>
    )
    /**
     * showDay has no SerializedName and is a var, so it can be set after parsing; it defaults to
     * false.
     */
    data class ProtocolEvent(

        @SerializedName("day")
        val day: Int,
        @SerializedName("eventId")
        val eventId: Int,
        @SerializedName("eventName")
        val eventName: String,
        @SerializedName("eventType")
        val eventType: String,
        var showDay: Boolean = false
    )
}
