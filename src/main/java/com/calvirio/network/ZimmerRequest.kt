/*
 * Builds a JSON HTTP request on Volley and turns the reply into either an instance of the caller's
 * class or a typed error. Callers chain setters for headers, query parameters, body, listeners and
 * retry policy. Then one of get, post, put or delete appends the path and query string to the url
 * and queues the request at once, so every setter has to be called before the verb. Volley calls
 * parseNetworkResponse or parseNetworkError, and both go through parseNetwork, which fills either
 * result or zimmerError. deliverResponse and deliverError then read that shared state to choose a
 * listener.
 */
package com.calvirio.network

import androidx.lifecycle.MutableLiveData
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.Logger
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * Volley never sees the method and URL passed to the superclass here, because getMethod and getUrl
 * are overridden to return this class's own fields. O is the success type and E is the type of the
 * error payload.
 */
class ZimmerRequest<O, E>(
    private val clazz: Class<O>,
    private val errorClazz: Class<E>
) : Request<O>(Request.Method.GET, Fitworld.BASE_URL, null) {

    private val gson = Gson()

    /**
     * setApiVersion replaces this whole prefix, and setFullUrl empties it so the path given to a
     * verb becomes the full URL.
     */
    private var url = "${Fitworld.BASE_URL}/v2/"

    private var method = Method.GET

    private var path = ""

    private val headers = mutableMapOf<String, String>()

    val queryParams = mutableMapOf<String, String>()

    /**
     * Only parseNetwork sets this, and only on success. While it stays null, delivery takes the
     * error path.
     */
    private var result: O? = null

    /**
     * This single instance is filled in step by step by parseNetwork and then handed as-is to
     * errListener.
     */
    private val zimmerError = ZimmerError<E>()

    private var authRequest = true

    //list of error codes to exclude from logging
    private var logExcludeCodes = listOf<Int>()

    /**
     * When true, the reply is expected inside a BaseResponse envelope whose result field holds the
     * real payload.
     */
    private var useBaseResponse = true

    private var body: Any? = null

    private var errListener: ErrorListener<E>? = null

    private var listener: Listener<O>? = null

    companion object {
        const val RETRY_TIMEOUT = 15000 //in millis
        const val RETRY_COUNT = DefaultRetryPolicy.DEFAULT_MAX_RETRIES
        const val RETRY_MULTIPLIER = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT

        const val PROTOCOL_CHARSET = "utf-8"
        const val PROTOCOL_CONTENT_TYPE = "application/json; charset=$PROTOCOL_CHARSET"

        /**
         * Maps Volley method constants to names for logging. Any constant other than these four,
         * such as PATCH, yields "UNKNOWN".
         */
        internal fun Number.methodName() : String = when {
            this == Request.Method.GET -> "GET"
            this == Request.Method.POST -> "POST"
            this == Request.Method.PUT -> "PUT"
            this == Request.Method.DELETE ->  "DELETE"
            else -> "UNKNOWN"
        }

        /**
         * JvmName gives this a JVM name separate from the extension above, which takes the same
         * Number parameter.
         */
        @JvmName("methodNameOf")
        internal fun methodName(method: Number) = method.methodName()
    }

    init {
        // Sets a 15 second timeout with Volley's default retry count and backoff multiplier.
        // noRetry or setRetryPolicy replace this policy.
        super.setRetryPolicy(DefaultRetryPolicy(
            RETRY_TIMEOUT,
            RETRY_COUNT,
            RETRY_MULTIPLIER
        ))
    }

    override fun getMethod(): Int = method

    override fun getUrl(): String = url

    override fun getBodyContentType() = PROTOCOL_CONTENT_TYPE

    /**
     * Serializes body with Gson through the instrumentation wrapper. With no body set, "{}" is
     * sent.
     */
    override fun getBody(): ByteArray = (body?.let {
        if (gson != null)
            GsonInstrumentation.toJson(gson, it)
        else
            gson.toJson(it)
    }?.toByteArray(Charsets.UTF_8)) ?: "{}".toByteArray(Charsets.UTF_8)


    /**
     * The response argument is ignored in favour of result. If there is no listener or result is
     * null, the error is logged and zimmerError goes to errListener.
     */
    override fun deliverResponse(response: O) {
        listener?.let { result?.let {
            listener?.onResponse(it)
        }} ?: run {
            log()
            errListener?.onErrorResponse(zimmerError)
        }
    }

    override fun deliverError(error: VolleyError?) {
        log()
        errListener?.onErrorResponse(zimmerError)
    }

    /**
     * Records the failure in zimmerError and returns the error unchanged, so Volley goes on to
     * deliverError.
     */
    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        parseNetwork(null, volleyError)
        return volleyError
    }

    /**
     * A null result becomes a Volley error, which sends delivery to deliverError with whatever
     * zimmerError holds.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<O> {
        parseNetwork(response, null)
        return if (result == null)
            Response.error(VolleyError("EMPTY RESULT"))
        else
            Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
    }

    private fun parseNetwork(networkResponse: NetworkResponse?, volleyError: VolleyError?) {
        // Uses the direct response, or the one attached to the error while recording its status.
        // With neither there is nothing to parse, so a network-stack or unknown code is set and
        // the method returns.
        val response = networkResponse ?: volleyError?.networkResponse?.also {
            zimmerError.statusCode = it.statusCode
            zimmerError.networkResponse = it
            zimmerError.volleyError = volleyError
        } ?: run {
            if (volleyError != null) {
                zimmerError.statusCode = ZimmerError.ERROR_NETWORK_STACK
                zimmerError.message = volleyError.message
                zimmerError.volleyError = volleyError
            } else {
                zimmerError.statusCode = ZimmerError.ERROR_UNKNOWN
            }

            return
        }

        try {
            // The charset comes from the Content-Type header and falls back to utf-8.
            val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET))
            val dataAsJson = String(response.data, charset)

            // Without the envelope, the whole body is decoded straight into clazz.
            if (!useBaseResponse) {
                result = GsonInstrumentation.fromJson(gson, dataAsJson, clazz)
                return
            }

            val baseResponse = GsonInstrumentation.fromJson(gson, dataAsJson, BaseResponse::class.java)

            baseResponse?.let { resp ->
                if ((response.statusCode in 200..299) && resp.isValid && resp.statusCode in 200..299) {
                    resp.result?.let {
                        result = GsonInstrumentation.fromJson(gson, it, clazz)
                        return
                    }
                }

                zimmerError.base = resp
                zimmerError.statusCode = response.statusCode
                zimmerError.message = resp.errorMessage
                // HTTP 200 with envelope 404 gives statusCode 404, while an envelope status of 0
                // keeps 200.
                if ((zimmerError.statusCode in 200..299) && resp.statusCode != 0)
                    zimmerError.statusCode = resp.statusCode

                // The error payload is decoded from result if present, otherwise from errorResult.
                resp.result?.let {
                    zimmerError.response = GsonInstrumentation.fromJson(gson, it, errorClazz)
                } ?: resp.errorResult?.let {
                    zimmerError.response = GsonInstrumentation.fromJson(gson, it, errorClazz)
                }
            }
        } catch (e : UnsupportedEncodingException) {
            Logger.error(e)
            zimmerError.statusCode = ZimmerError.ERROR_ENCODING
            zimmerError.message = e.message
        } catch (e : JsonSyntaxException) {
            Logger.error(e)
            zimmerError.apply {
                //indicates illegal json
                if (response.statusCode in 200..299) {
                    statusCode = ZimmerError.ERROR_JSON_PARSING
                    message = e.message
                } else { //error
                    statusCode = response.statusCode
                }
            }
        }
    }

    fun setApiVersion(version: String) = this.apply {
        url = "${Fitworld.BASE_URL}$version"
    }

    fun setHeaders(headers: Map<String, String>) = this.apply {
        this.headers.putAll(headers)
    }

    /**
     * The bearer token is added only for authenticated requests with a non-empty jwt. The language
     * and client headers are written on every call and overwrite caller values for the same keys.
     */
    override fun getHeaders(): Map<String, String> {
        if (authRequest) {
            EncryptedPreferences.jwt?.let {
                if (it.isNotEmpty())
                    headers.put("Authorization", "Bearer $it")
            }
        }
        headers["Accept-Language"] = EncryptedPreferences.acceptLanguage
        headers["Client-Application"] = "PME"

        return headers
    }

    fun noAuth() = this.apply {
        authRequest = false
    }

    fun setQueryParams(params: Map<String, String>) = this.apply {
        queryParams.putAll(params)
    }

    /**
     * Example: {"q":"a b","n":"1"} becomes "?q=a+b&n=1", since URLEncoder turns a space into a
     * plus and entries keep insertion order.
     */
    private val queryParamString: String
        get() = if (queryParams.isNotEmpty()) {
            "?${encodeParameters(queryParams, PROTOCOL_CHARSET)}"
        } else {
            ""
        }

    private fun encodeParameters(params: Map<String, String>, paramsEncoding: String): String {
        try {
            return params.entries.map {
                "${URLEncoder.encode(it.key, paramsEncoding)}=${URLEncoder.encode(it.value, paramsEncoding)}"
            }.reduce { acc, s ->
                "$acc&$s"
            }
        } catch (uee: UnsupportedEncodingException) {
            Logger.error(uee)
            // An unknown encoding name is logged and rethrown unchecked.
            throw RuntimeException("Encoding not supported: $paramsEncoding", uee)
        }
    }

    fun setListener(listener: Listener<O>) = this.apply {
        this.listener = listener
    }

    fun setErrorListener(errorListener: ErrorListener<E>) = this.apply {
        errListener = errorListener
    }

    /**
     * The path passed to the verb must then be an absolute URL.
     */
    fun setFullUrl() = this.apply {
        url = ""
    }

    fun ignoreBaseResponse() = this.apply {
        useBaseResponse = false
    }

    /**
     * Sends the request once, with no retries and no backoff, using the given timeout.
     */
    fun noRetry(timeout: Int = 15000) = this.apply {
        super.setRetryPolicy(DefaultRetryPolicy(timeout, 0, 0f))
    }

    fun setRetryPolicy(policy: DefaultRetryPolicy) = this.apply {
        super.setRetryPolicy(policy)
    }

    /**
     * The body is stored untyped and serialized only when Volley calls getBody.
     */
    fun <I> setBody(body: I) = this.apply {
        this.body = body
    }

    /**
     * Sets the method, appends the path and query string to the current url, then queues the
     * request, so it must be the last call in the chain.
     */
    fun get(path: String) {
        method = Method.GET
        this.path = path
        url += path + queryParamString
        NetworkManager.getInstance().addToRequestQueue(this)
    }

    /**
     * Same sequence as get, with POST.
     */
    fun post(path: String) {
        method = Method.POST
        this.path = path
        url += path + queryParamString
        NetworkManager.getInstance().addToRequestQueue(this)
    }

    /**
     * Same sequence as get, with PUT.
     */
    fun put(path: String) {
        method = Method.PUT
        this.path = path
        url += path + queryParamString
        NetworkManager.getInstance().addToRequestQueue(this)
    }

    /**
     * Same sequence as get, with DELETE.
     */
    fun delete(path: String) {
        method = Method.DELETE
        this.path = path
        url += path + queryParamString
        NetworkManager.getInstance().addToRequestQueue(this)
    }

    /**
     * Adds to earlier exclusions rather than replacing them.
     */
    fun excludeFromLog(codes: List<Int>) = this.apply {
        logExcludeCodes = logExcludeCodes + codes
    }

    private fun log() {
        // 401 and excluded codes are never reported. Other failures are sent with method, path,
        // status, network time and API message when available.
        if (zimmerError.statusCode != 401 && !logExcludeCodes.contains(zimmerError.statusCode)) {
            val exception =
                ZimmerRequestException("${method.methodName()} $path --> ${zimmerError.statusCode}", zimmerError.volleyError)
            val params = mutableMapOf(
                "Status Code" to zimmerError.statusCode,
                "Method" to method.methodName(),
                "Path" to path
            ).apply {
                zimmerError.networkResponse?.let {
                    putAll(arrayOf("NetTime" to it.networkTimeMs))
                }
                zimmerError.message?.let {
                    putAll(arrayOf("API Message" to it))
                }
            }
            Logger.error(exception, params)
        }
    }

    class ZimmerRequestException(message: String, throwable: Throwable?) : Exception(message, throwable)

    fun interface Listener<O> {
        fun onResponse(response: O)
    }

    fun interface ErrorListener<E> {
        fun onErrorResponse(error: ZimmerError<E>)
    }

    /**
     * Routes success and failure into the LiveData as Resource values. postValue lets the
     * callbacks run off the main thread.
     */
    fun listenForResource(mutableLiveData: MutableLiveData<Resource<O>>): ZimmerRequest<O, E> {
        setListener(object : Listener<O> {
            override fun onResponse(response: O) {
                mutableLiveData.postValue(Resource.Success(response))
            }
        })
        setErrorListener(object : ErrorListener<E> {
            override fun onErrorResponse(error: ZimmerError<E>) {
                mutableLiveData.postValue(Resource.Error(error))
            }
        })
        return this
    }
}
