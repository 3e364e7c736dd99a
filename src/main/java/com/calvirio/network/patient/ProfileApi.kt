/*
 * Sends a patient's email and postal code to the server as a PUT to "patient/email-postalcode" and
 * exposes the result as LiveData. putProfile posts Loading first, then Success with the response
 * data or Error with the ZimmerError through the listeners it registers, so callers just observe
 * the returned value.
 */
package com.calvirio.network.patient

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class ProfileApi {
    companion object {
        @JvmStatic
        fun putProfile(profile: ProfileRequest): LiveData<Resource<Any>> {
            val response = MutableLiveData<Resource<Any>>()
            // postValue is used for every state, so each listener callback can post from whatever
            // thread runs it.
            response.postValue(Resource.Loading)
            ZimmerRequest(Any::class.java, Any::class.java)
                .setListener(object :ZimmerRequest.Listener<Any>{
                    override fun onResponse(data: Any) {
                        response.postValue(Resource.Success(data))
                    }

                })
                .setErrorListener(object :ZimmerRequest.ErrorListener<Any>{
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        response.postValue(Resource.Error(error))
                    }

                })
                .setBody(profile)
                .put("patient/email-postalcode")
            return response
        }
    }
    /**
     * Sent as the request body, with its JSON keys fixed by the SerializedName annotations.
     */
    data class ProfileRequest(
        @SerializedName("email")
        val email: String,
        @SerializedName("postalCode")
        val postalCode: String
    )
}
