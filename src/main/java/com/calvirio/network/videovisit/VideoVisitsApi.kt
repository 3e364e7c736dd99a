/*
 * Fetches video visits over the v2 API and remembers which visit's alert was last hidden.
 * fetchVideoVisits returns LiveData that later gets Success with the list or Error. hideVideoAlert
 * stores one visit id in encrypted preferences, and shouldHideVideoAlert compares a visit against
 * that id.
 */
package com.calvirio.network.videovisit

import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData

import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.utils.EncryptedPreferences

object VideoVisitsApi {
  fun fetchVideoVisits(): MutableLiveData<Resource<List<VideoVisit>>> {
    // The constructor sets Loading at once, so the value is present before the request is sent.
    val liveData = MutableLiveData<Resource<List<VideoVisit>>>(Resource.Loading)
    val zimmerRequest = ZimmerRequest(VideoVisitResponse::class.java, Any::class.java)
    zimmerRequest.setListener(object : ZimmerRequest.Listener<VideoVisitResponse> {
      override fun onResponse(response: VideoVisitResponse) {
        liveData.postValue(Resource.Success(response.visits))
      }
    })
    zimmerRequest.setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
      override fun onErrorResponse(error: ZimmerError<Any>) {
        liveData.postValue(Resource.Error(error))
      }
    })

    zimmerRequest.setApiVersion("/v2/")
    zimmerRequest.get("video-visit/video-visits")

    return liveData
  }


  /**
   * Only the latest hidden id is kept, so hiding a new visit's alert makes earlier visits' alerts
   * show again.
   */
  fun hideVideoAlert(videoVisit: VideoVisit) =
    EncryptedPreferences.getSharedPreferences().edit(commit = false) {
      putInt("key_last_hidden_video_visit", videoVisit.visitId)
    }

  fun shouldHideVideoAlert(videoVisit: VideoVisit) =
    EncryptedPreferences.getSharedPreferences().getInt("key_last_hidden_video_visit", -1) ==
      videoVisit.visitId
}
