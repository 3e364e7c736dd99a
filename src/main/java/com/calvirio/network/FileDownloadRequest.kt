/*
 * Fetches a file through Volley as raw bytes and wraps them in Resource.Success. A bearer token is
 * attached only for URLs under Fitworld.BASE_URL. The companion's asFlow is a cold Flow: each
 * collection builds a new request, queues it in the background and blocks on a RequestFuture until
 * bytes arrive or FILE_TIMEOUT passes. The path helpers map a URL or custom name to a File in the
 * app cache directory for saveToFile.
 */
package com.calvirio.network

import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.RequestFuture
import com.calvirio.ZimmerApplication
import com.calvirio.utils.EncryptedPreferences
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runInterruptible

/**
 * Download files with Volley
 */
class FileDownloadRequest(
        url: String,
        private val listener: Response.Listener<Resource<ByteArray>>,
        errorListener: Response.ErrorListener
) : Request<Resource<ByteArray>>(Method.GET, url, errorListener) {
    /**
     * The same map instance is returned by every getHeaders call on this request.
     */
    private val headers = mutableMapOf<String, String>()

    override fun getHeaders(): MutableMap<String, String> {
        // The token is sent only when the URL starts with Fitworld.BASE_URL, ignoring case; an
        // absent or empty jwt leaves the map empty.
        if (url.startsWith(Fitworld.BASE_URL, ignoreCase = true)) {
            EncryptedPreferences.jwt?.takeIf { it.isNotEmpty() }?.also {
                headers["Authorization"] = "Bearer $it"
            }
        }
        return headers
    }

    init {
        setShouldCache(false)
        // No retries and no backoff; the total wait is bounded by FILE_TIMEOUT in asFlow instead.
        setRetryPolicy(DefaultRetryPolicy(0, 0, 0f))
    }

    /**
     * Any response that reaches parsing becomes Success holding the raw body bytes.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<Resource<ByteArray>> =
            Response.success(Resource.Success(response.data), HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: Resource<ByteArray>) = listener.onResponse(response)

    companion object {
        // Example: .../files/report.v2.pdf gives report (the text before the first dot),
        // ?Descriptor=abc gives abc, and a URL with neither falls back to a random UUID.
        fun filenameFromQuery(url: String): String {
            return Uri.parse(url).let {
                // first check descriptor version which uses no file ending and query param
                it.getQueryParameter(DESCRIPTOR)
                        // or parse normal file name + ending
                        ?: it.lastPathSegment?.split(".")?.let { it[0] }
                // or create any name if not found
            } ?: UUID.randomUUID().toString()
        }

        fun fileFromUrlOrCustomFilename(
                url: String,
                fileType: FileType,
                customFileName: String?
        ): File {
            val baseDir = ZimmerApplication.app.cacheDir
            val file = File(
                    baseDir,
                    "${customFileName ?: filenameFromQuery(url)}.${fileType.extension}"
            )
            // Rejects names such as ../x whose canonical path leaves the cache directory, throwing
            // IllegalArgumentException.
            require(file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                "File name resolves outside of the cache directory"
            }
            return file
        }

        fun asFlow(url: String): Flow<Resource<ByteArray>> = flow {
            val future = RequestFuture.newFuture<Resource<ByteArray>>()
            // The future serves as both listeners, and setRequest links the two so that cancelling
            // the future cancels the request.
            val request = FileDownloadRequest(url, future, future).also { future.setRequest(it) }
            NetworkManager.instance.addToBackgroundQueue(request)
            // runInterruptible lets coroutine cancellation interrupt the blocking get; a timeout
            // or Volley error is thrown from get as an exception, not emitted.
            emit(runInterruptible { future.get(FILE_TIMEOUT, TimeUnit.MILLISECONDS) })
        }.flowOn(Dispatchers.Default)
    }
}
