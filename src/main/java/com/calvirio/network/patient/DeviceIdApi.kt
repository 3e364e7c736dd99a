/*
 * Registers the device's FCM token by POSTing it to patient/device-id and reports the outcome
 * through LiveData that starts as Loading. A reply counts as success only when its data field
 * equals OK; any other reply becomes an error with code -1. Results go through postValue, so the
 * callbacks may run on any thread.
 */
package com.calvirio.network.patient

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class DeviceIdApi {
    data class DeviceIdResponse(@SerializedName("data") val data: String)
    data class DeviceIdRequest(@SerializedName("fcm_id") val fcmToken: String)

    companion object {
        @JvmStatic
        fun postDeviceId(fcmToken: String): LiveData<Resource<Any>> {
            val data = MutableLiveData<Resource<Any>>(Resource.Loading)
            ZimmerRequest(
                DeviceIdResponse::class.java,
                Any::class.java
            ).setListener(object : ZimmerRequest.Listener<DeviceIdResponse> {
                override fun onResponse(response: DeviceIdResponse) {
                    if (response.data == "OK") {
                        // Success carries true, not the response, so observers learn only that the
                        // token was accepted.
                        data.postValue(Resource.Success(true))
                    } else {
                        data.postValue(Resource.Error(ZimmerError<Any>(-1, "FCM ID not accepted")))
                    }
                }
            }).setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                override fun onErrorResponse(error: ZimmerError<Any>) {
                    data.postValue(Resource.Error(error))
                }
            }).setBody(DeviceIdRequest(fcmToken))
                .post("patient/device-id")
            // This returns before the request completes, and each call sends a new request with
            // its own LiveData.
            return data
        }
    }
}
