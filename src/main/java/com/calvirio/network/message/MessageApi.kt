package com.calvirio.network.message

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.volley.DefaultRetryPolicy
import com.google.gson.annotations.SerializedName
import com.calvirio.network.FileType
import com.calvirio.network.Fitworld
import com.calvirio.network.NetworkManager
import com.calvirio.network.Resource
import com.calvirio.network.VolleyMultipartRequest
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest

/**
 * The patient's message thread with the care team: reading it page by page, posting a message and
 * uploading the photo or video a message refers to.
 */
object MessageApi {

    data class MessageThread(
        @SerializedName("messages") val messages: List<Message>
    )

    data class PostMessageRequest(
        @SerializedName("message") val message: String,
        // "0" for a text-only message, otherwise the objectId of an uploaded asset
        @SerializedName("dataId") val dataId: String
    )

    /**
     * Page [page] of the thread, [maxMessages] messages a page.
     */
    @JvmStatic
    fun getThreadCallback(
        page: Int,
        maxMessages: Int,
        successHandler: (MessageThread) -> Unit,
        errorHandler: (ZimmerError<Any>) -> Unit
    ) {
        ZimmerRequest(MessageThread::class.java, Any::class.java)
            .setListener(object : ZimmerRequest.Listener<MessageThread> {
                override fun onResponse(response: MessageThread) = successHandler(response)
            })
            .setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                override fun onErrorResponse(error: ZimmerError<Any>) = errorHandler(error)
            })
            .setQueryParams(mapOf("page" to page.toString(), "pageSize" to maxMessages.toString()))
            .get(Fitworld.MESSAGE_THREAD_BY_USER)
    }

    @JvmStatic
    fun postMessage(text: String, dataId: String): LiveData<Resource<Any>> {
        val data = MutableLiveData<Resource<Any>>(Resource.Loading)
        ZimmerRequest(Any::class.java, Any::class.java)
            .listenForResource(data)
            .setBody(PostMessageRequest(text, dataId))
            .post(Fitworld.POST_MESSAGE)
        return data
    }

    /**
     * Uploads the file at [path] as the multipart part "FilePayLoad"; the result holds the
     * objectId a message then refers to.
     */
    @JvmStatic
    fun postAsset(path: String, fileType: FileType): LiveData<Resource<AssetResponse>> {
        val data = MutableLiveData<Resource<AssetResponse>>(Resource.Loading)
        val url = "${Fitworld.BASE_URL}${Fitworld.VERSION_2}${Fitworld.ASSETS_ASSET}"
        VolleyMultipartRequest(AssetResponse::class.java, url, path, fileType,
            object : VolleyMultipartRequest.Listener<AssetResponse> {
                override fun onResponse(response: AssetResponse) {
                    data.postValue(Resource.Success(response))
                }
            }, {
                // The error code is the HTTP status, or -2 when there is no network response.
                data.postValue(Resource.Error(ZimmerError<Any>(it?.networkResponse?.statusCode ?: -2)))
            }).also {
            it.retryPolicy = DefaultRetryPolicy()
            NetworkManager.instance.addToBackgroundQueue(it)
        }
        return data
    }
}
