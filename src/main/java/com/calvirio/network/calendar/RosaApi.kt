/*
 * Fetches the array of Rosa items with a GET request and exposes it as LiveData. The value stays
 * null until the request's listener delivers either Success with the array or Error.
 */
package com.calvirio.network.calendar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerRequest

class RosaApi {
    /**
     * Each element is read from a JSON object with the keys id, name, type and url.
     */
    data class RosaItems(
        @SerializedName("id") val id: String,
        @SerializedName("name") val name: String,
        @SerializedName("type") val type: String,
        @SerializedName("url") val url: String
    )

    companion object {

        @JvmStatic
        fun getRosaItems(): LiveData<Resource<Array<RosaItems>>> {
            val ret = MutableLiveData<Resource<Array<RosaItems>>>()

            ZimmerRequest(
                Array<RosaItems>::class.java,
                Any::class.java
            )
                .setListener { response ->
                    ret.setValue(Resource.Success(response))
                }
                .setErrorListener { error ->
                    ret.setValue(Resource.Error(error))
                }
                .get("calendar/patient:rosa-items")

            return ret
        }

    }
}
