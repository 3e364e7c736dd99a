/*
 * Fetches the patient's alerts into LiveData from the "patient/alerts" endpoint, and keeps an
 * in-memory dismissed flag next to the Alert payload model.
 */
package com.calvirio.network.patient

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerRequest

object AlertApi {

    /**
     * Each read builds a new ZimmerRequest and a new LiveData that starts at Loading, so callers
     * should keep the returned instance.
     */
    val alerts: LiveData<Resource<Array<Alert>>>
        get() {
            val alerts = MutableLiveData<Resource<Array<Alert>>>(Resource.Loading)
            val request = ZimmerRequest(
                Array<Alert>::class.java, Any::class.java)
            request.listenForResource(alerts).get("patient/alerts")
            return alerts
        }

    /**
     * Whether the alerts have been dismissed
     */
    var dismissed: Boolean = false


    /**
     * The type field is limited to AlertType constants and may be absent (null).
     */
    data class Alert(
        @SerializedName("message")
        val message: String,

        @AlertType
        @SerializedName("type")
        val type: String? = null,
    )
}
