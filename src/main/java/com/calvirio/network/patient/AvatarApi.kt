/*
 * Loads, uploads and deletes the current user's avatar image. Reads go through a one-day PNG file
 * cache in the app cache directory before downloading. Upload and delete use the patient ID from
 * PatientRepository and report to LiveData that starts at Loading. When no ID is available, both
 * report ERROR_NO_PATIENT_ID instead of sending a request.
 */
package com.calvirio.network.patient

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.android.volley.DefaultRetryPolicy
import com.google.gson.annotations.SerializedName
import com.calvirio.ZimmerApplication
import com.calvirio.network.FileDownloadRequest
import com.calvirio.network.FileType
import com.calvirio.network.Fitworld
import com.calvirio.network.NetworkManager
import com.calvirio.network.Resource
import com.calvirio.network.VolleyMultipartRequest
import com.calvirio.network.ZimmerError
import com.calvirio.network.ZimmerRequest
import com.calvirio.network.saveToFile
import com.calvirio.repository.PatientRepository
import com.calvirio.utils.DateHelper
import com.calvirio.utils.toZimmerError

import java.io.File
import java.util.Date

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.singleOrNull

object AvatarApi {

    /**
     * Gets the local path of a PNG image of [userId]'s avatar.
     * Cached images last one day, and will be fetched again after that point.
     */
    @JvmStatic
    suspend fun getAvatar(
        userId: Int?
    ): Flow<Resource<String>> {
        // A null ID never reaches the cache or network and yields a single Error.
        return if (userId == null) {
            flowOf(Resource.Error(ZimmerError(ZimmerError.ERROR_NO_PATIENT_ID)))

        } else {

            // check local cache
            val fileType = FileType.PNG
            // The cache entry is named by user ID, for example 42.png.
            val file = File(
                ZimmerApplication.app.cacheDir,
                "$userId.${fileType.extension}"
            )

            // if already cached and still fresh, return
            if (file.exists() &&
                Date().time - file.lastModified() < DateHelper.DAY_IN_MILLI
            ) {
                // A file modified 23 hours ago is still within DAY_IN_MILLI, so its path is
                // returned without a request; at 25 hours it is downloaded again.
                flowOf(
                    Resource.Success(file.absolutePath)
                )

            } else {

                val url = "${Fitworld.BASE_URL}/v2/user/avatar?userId=$userId"
                // singleOrNull collects the download here, inside this suspend call, so the
                // returned flow already holds the finished result. catch turns a failed download
                // into an Error before saving. If no single value results, Error code -1 is used.
                flowOf(
                    FileDownloadRequest.asFlow(url)
                        .catch { throwable -> emit(Resource.Error(throwable.toZimmerError())) }
                        .saveToFile(url, fileType, userId.toString())
                        .singleOrNull() ?: Resource.Error(ZimmerError(-1))
                )
            }
        }
    }

    /**
     * Sends a DELETE to user/avatar with the patient ID as the userId query parameter, and posts
     * the parsed response or error.
     */
    @JvmStatic
    fun deleteAvatar(): LiveData<Resource<DeleteAvatarResponse>> {
        val liveData = MutableLiveData<Resource<DeleteAvatarResponse>>(Resource.Loading)
        PatientRepository.getPatientId()?.let {
            val request = ZimmerRequest(DeleteAvatarResponse::class.java, Any::class.java)
            request.setListener(object : ZimmerRequest.Listener<DeleteAvatarResponse> {
                override fun onResponse(response: DeleteAvatarResponse) {
                    liveData.postValue(Resource.Success(response))
                }
            }).setErrorListener(object : ZimmerRequest.ErrorListener<Any> {
                override fun onErrorResponse(error: ZimmerError<Any>) {
                    liveData.postValue(Resource.Error(error))
                }
            }).setQueryParams(
                mapOf("userId" to "$it")
            )
                .delete("user/avatar")
        } ?: run {
            // postValue is asynchronous, so observers may briefly see Loading before this error.
            liveData.postValue(Resource.Error(ZimmerError(ZimmerError.ERROR_NO_PATIENT_ID)))
        }

        return liveData
    }

    /**
     * Uploads the image file at path as a multipart PNG to the avatar endpoint for the current
     * patient ID.
     */
    @JvmStatic
    fun postAvatar(path: String): LiveData<Resource<Any>> {
        val liveData = MutableLiveData<Resource<Any>>(Resource.Loading)
        PatientRepository.getPatientId()?.also {
            val url = "${Fitworld.BASE_URL}/v2/user/avatar?userId=$it"
            VolleyMultipartRequest(Any::class.java, url, path, FileType.PNG,
                object : VolleyMultipartRequest.Listener<Any> {
                    override fun onResponse(response: Any) {
                        liveData.postValue(Resource.Success(response))
                    }
                }, {
                    // The error code is the HTTP status from the response, or -2 when there is no
                    // response, for example on a timeout.
                    liveData.postValue(Resource.Error(ZimmerError(it?.networkResponse?.statusCode ?: -2)))
                }).also {
                // Replaces the request's retry policy with Volley's default before it is queued on
                // the background queue.
                it.retryPolicy = DefaultRetryPolicy()
                NetworkManager.instance.addToBackgroundQueue(it)
            }
        } ?: run {
            liveData.postValue(Resource.Error(ZimmerError(ZimmerError.ERROR_NO_PATIENT_ID)))
        }
        return liveData
    }

    data class DeleteAvatarResponse(
        @SerializedName("data")
        val data: String)
}
