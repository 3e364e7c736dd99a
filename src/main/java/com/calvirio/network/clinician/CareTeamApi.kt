/*
 * Fetches one care team by id from clinician/care-team and returns LiveData right away. The
 * listeners later post Success with the parsed CareTeam or Error with the ZimmerError.
 */
package com.calvirio.network.clinician

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

class CareTeamApi {
    companion object {
        @JvmStatic
        fun getCareTeam(careTeamId: Int): LiveData<Resource<CareTeam>> {
            val data: MutableLiveData<Resource<CareTeam>> = MutableLiveData()
            // This is posted rather than set, so a fast result can replace Loading before any
            // observer sees Loading.
            data.postValue(Resource.Loading)
            // Responses are parsed as CareTeam, and error bodies as Any.
            return ZimmerRequest(CareTeam::class.java, Any::class.java)
                .setListener(object : ZimmerRequest.Listener<CareTeam> {
                    override fun onResponse(response: CareTeam) {
                        data.postValue(Resource.Success(response))
                    }
                })
                .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                    override fun onErrorResponse(error: ZimmerError<Any>) {
                        data.postValue(Resource.Error(error))
                    }
                })
                .setQueryParams(mapOf("Id" to careTeamId.toString()))
                .get("clinician/care-team")
                .let {
                    // The value from get is dropped, and the caller gets the LiveData instead.
                    data
                }
        }
    }
}
