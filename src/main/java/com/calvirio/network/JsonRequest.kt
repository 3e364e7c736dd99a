/*
 * Wraps a builder's settings into a Volley request that sends JSON and turns the reply into either
 * a decoded O or a ZimmerNetworkError. Method, URL, headers, body and retry settings all come from
 * the RequestBuilder, which the class also exposes by delegating RequestData to it. Volley calls
 * parseNetworkResponse on a worker thread to choose success or error, and parseNetworkError maps
 * transport failures. deliverResponse and deliverError then pass results to the listeners, and
 * deliverError logs first.
 */
package com.calvirio.network

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.calvirio.utils.Logger
import com.calvirio.utils.substituteWhen
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlinx.serialization.SerializationException

class JsonRequest<O, E>(
    private val builder: RequestBuilder<O, E>,
    private val listener: Response.Listener<O>,
    errorListener: Response.ErrorListener
) : Request<O>(
    builder.method, builder.fullUrl, errorListener
), RequestData<O, E> by builder{

    companion object {
        /**
         * Sent as the body when the builder has no body or cannot encode it.
         */
        internal val EMPTY_JSON = "{}".toByteArray()

        private val HTTP_OK = 200..299
        /**
         * Used for both the HTTP status and the envelope's StatusCode.
         */
        internal fun Int.isOk() = this in HTTP_OK
    }

    /**
     * With the builder defaults (15000 ms, 1 retry, multiplier 1), the retry waits up to 30000 ms,
     * because DefaultRetryPolicy adds timeout times multiplier on each retry.
     */
    init {
        retryPolicy = DefaultRetryPolicy(
            timeout,
            maxNumRetries,
            backOffRate
        )
    }

    /**
     * Read on each call, so the builder's getter can add the stored Authorization header at send
     * time.
     */
    override fun getHeaders(): Map<String, String> = capturedHeaders

    override fun getBodyContentType(): String = "application/json; charset=utf-8"

    override fun getBody(): ByteArray = bodyBytes

    override fun parseNetworkResponse(response: NetworkResponse): Response<O> {
        // A null or empty body skips parsing and ends as ERROR_UNKNOWN, whatever the HTTP status.
        val networkError = if (response.data?.isNotEmpty() == true) {
            try {
                val jsonString = String(
                    response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8"))
                )
                // Without the envelope, the whole body is decoded as O, and a null result becomes
                // ERROR_EMPTY_RESPONSE.
                if (skipBaseResponse) {
                    jsonFormat.decodeFromString(serializer, jsonString)?.let {
                        return Response.success(it, HttpHeaderParser.parseCacheHeaders(response))
                    } ?: ZimmerNetworkError(
                        ZimmerError(
                            // empty response
                            statusCode = ZimmerError.ERROR_EMPTY_RESPONSE,
                            networkResponse = response
                        )
                    )
                } else {
                    // IsValid and StatusCode are @Required, so a body missing either throws
                    // SerializationException, which is handled below.
                    val baseResponse =
                        jsonFormat.decodeFromString(RequestBuilder.Companion.BaseResponse.serializer(), jsonString)

                    // Success needs all three checks plus a non-null decoded Result; otherwise
                    // control falls through. For example, HTTP 200 with IsValid true and
                    // StatusCode 200 but no Result yields an error with status 200.
                    if (
                        response.statusCode.isOk() &&
                        baseResponse.isValid &&
                        baseResponse.statusCode.isOk()
                    ) {
                        val actualResponse = baseResponse.result?.let {
                            jsonFormat.decodeFromJsonElement(serializer, it)
                        }
                        actualResponse?.let {
                            return Response.success(it, HttpHeaderParser.parseCacheHeaders(response))
                        }
                    }

                    val baseStatusCode = baseResponse.statusCode
                    // The envelope code wins only on a 2xx reply with a nonzero code: HTTP 200
                    // with StatusCode 404 gives 404, HTTP 500 with 404 gives 500, and HTTP 200
                    // with 0 gives 200.
                    val statusCode = if (response.statusCode.isOk() && baseStatusCode != 0) baseStatusCode
                    else response.statusCode
                    // The error payload is decoded from Result first, then from ErrorResult, and
                    // stays null when both are absent; a decoding failure here lands in the
                    // SerializationException branch.
                    val error = (
                            baseResponse.result?.let {
                                jsonFormat.decodeFromJsonElement(errorSerializer, it)
                            } ?: baseResponse.errorResult?.let {
                                jsonFormat.decodeFromJsonElement(errorSerializer, it)
                            }
                            )
                    ZimmerNetworkError(
                        ZimmerError(
                            statusCode = statusCode,
                            message = baseResponse.errorMessage,
                            response = error,
                            networkResponse = response
                        )
                    )
                }
            } catch (e: UnsupportedEncodingException) {
                // encoding error
                ZimmerNetworkError(ZimmerError(ZimmerError.ERROR_ENCODING, e.message), e)
            } catch (e: IllegalStateException) {
                // JSON parsing error
                ZimmerNetworkError(ZimmerError(ZimmerError.ERROR_JSON_PARSING, e.message), e)
            } catch (e: SerializationException) {
                ZimmerNetworkError(
                    ZimmerError(
                        response.statusCode.substituteWhen(ZimmerError.ERROR_JSON_PARSING) { it.isOk() },
                        e.message
                    ),
                    e
                )
            }
        } else {
            // unknown error
            ZimmerNetworkError(ZimmerError(statusCode = ZimmerError.ERROR_UNKNOWN))
        }
        // Reached only on failure, since each success path returns early above.
        return Response.error(networkError)
    }

    /**
     * With a response, the HTTP status is kept; without one, the error becomes
     * ERROR_NETWORK_STACK; a null error becomes ERROR_UNKNOWN.
     */
    override fun parseNetworkError(volleyError: VolleyError?): ZimmerNetworkError {
        val error: ZimmerError<Any?> = if (volleyError?.networkResponse != null) {
            ZimmerError(
                statusCode = volleyError.networkResponse.statusCode,
                message = volleyError.message,
                networkResponse = volleyError.networkResponse,
                cause = volleyError
            )
        } else if (volleyError != null) {
            ZimmerError(
                statusCode = ZimmerError.ERROR_NETWORK_STACK,
                message = volleyError.message,
                cause = volleyError
            )
        } else {
            ZimmerError(statusCode = ZimmerError.ERROR_UNKNOWN)
        }
        return ZimmerNetworkError(error)
    }

    override fun deliverResponse(response: O) {
        listener.onResponse(response)
    }

    override fun deliverError(volleyError: VolleyError?) {
        when (volleyError) {
            is ZimmerNetworkError -> {
                // Errors built by this class are logged unless their status is 401 or is in
                // logExcludeCodes; a null from takeIf skips logging.
                volleyError.error.takeIf { it.statusCode != 401 && it.statusCode !in logExcludeCodes }?.let { error ->
                    Triple(
                        error.statusCode,
                        error.networkResponse?.networkTimeMs,
                        error.message
                    )
                }
            }

            else -> volleyError?.let {
                // Any other Volley error is always logged, with status 0 when no response arrived.
                Triple(
                    volleyError.networkResponse?.statusCode ?: 0,
                    volleyError.networkResponse?.networkTimeMs,
                    volleyError.message
                )
            }
        }?.let { (statusCode, netTime, message) ->
            Logger.error(
                originatingStackTrace.apply { initCause(volleyError) },
                mutableMapOf<String, Any>().apply {
                    this["Status Code"] = statusCode
                    this["Method"] = ZimmerRequest.methodName(method)
                    this["Path"] = builder.path
                    // NetTime and API Message are added only when present.
                    netTime?.let { this["NetTime"] = it }
                    message?.let { this["API Message"] = it }
                },
                "${ZimmerRequest.methodName(method)} ${builder.path} --> $statusCode"
            )
        }
        // Logging runs first, then the superclass hands the error to the error listener given to
        // the constructor.
        super.deliverError(volleyError)
    }
}
