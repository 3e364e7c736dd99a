/*
 * Requests a room token for one video visit and reports progress through LiveData: Loading first,
 * then Success with the parsed token or Error with the failure.
 */
package com.calvirio.network.videovisit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.annotations.SerializedName
import com.calvirio.network.Fitworld
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

import kotlin.jvm.JvmStatic

class RoomTokenApi {

  companion object {
    @JvmStatic
    fun getPatientRoomToken(videoVisitId: Int = 0): LiveData<Resource<PatientRoomToken>> {
      val liveData = MutableLiveData<Resource<PatientRoomToken>>()
      // The LiveData has no value when it is returned, because postValue sets Loading later on the
      // main thread.
      liveData.postValue(Resource.Loading)
      // A success body is parsed as PatientRoomToken, and the error body type is left as Any.
      val zimmerRequest = ZimmerRequest(PatientRoomToken::class.java, Any::class.java)
      zimmerRequest.setListener(object : ZimmerRequest.Listener<PatientRoomToken> {
        override fun onResponse(response: PatientRoomToken) {
          liveData.postValue(Resource.Success(response))
        }
      })
      zimmerRequest.setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
        override fun onErrorResponse(error: ZimmerError<Any>) {
          liveData.postValue(Resource.Error(error))
        }
      })

      zimmerRequest.get(Fitworld.videoToken(videoVisitId))
      return liveData
    }
  }

  /**
   * The token is nullable, so a Success can still carry no token.
   */
  data class PatientRoomToken(
    @SerializedName("token")
    val token: String?
  )
}
