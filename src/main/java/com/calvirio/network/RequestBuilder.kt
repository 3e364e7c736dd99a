package com.calvirio.network

import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.serializer
import androidx.annotation.IntDef
import androidx.lifecycle.LiveData
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.calvirio.utils.EncryptedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Encoding uses the static type T, with the shared JSON_FORMAT.
 */
inline fun <reified T> T.toJson(): String =
    RequestBuilder.JSON_FORMAT.encodeToString(serializer<T>(), this)

/**
 * One query parameter as "key=value", both URL-encoded in UTF-8.
 */
fun formatQueryParam(entry: Map.Entry<String, String>): CharSequence =
    "${URLEncoder.encode(entry.key, "utf-8")}=${URLEncoder.encode(entry.value, "utf-8")}"

/**
 * A JSON null where a value of O was expected is thrown as an empty response (-13).
 */
fun <O> JsonElement.handleException() {
    if (this is JsonNull) throw ZimmerNetworkError(ZimmerError<O>(ZimmerError.ERROR_EMPTY_RESPONSE))
}

// Registers T as a polymorphic subclass of Any so the body value can be encoded
inline fun <O, reified T : Any> RequestSettingsAndValidation<O>.jsonBody(value: T): RequestSettingsAndValidation<O> =
    jsonFormat {
        serializersModule = SerializersModule {
            polymorphic(Any::class) {
                subclass(T::class, serializer())
            }
        }
    }.body(value)

/**
 * Builds and dispatches a JSON request against the API.
 * @param method the HTTP verb to use
 * @param path the API being accessed (appended to the BASE_URL)
 * @param serializer the serializer for the [Json] format
 * - This method is not meant to be called directly. The various
 *   companion factory methods should be used instead
 */
class RequestBuilder<O, E>(
    @Companion.HttpMethod internal var method: Int,
    internal val path: String,
    override val serializer: KSerializer<O>,
    override val errorSerializer: KSerializer<E>
) : RequestSettingsAndValidation<O>, RequestData<O, E> {
    override val queryParams: MutableMap<String, String> = mutableMapOf()
    /**
     * Created with the builder, so its stack trace records where the request was built, not where
     * the response callback runs.
     */
    override val originatingStackTrace = Exception("Originating call site")
    override val logExcludeCodes = mutableListOf<Int>()
    override var jsonFormat: Json = JSON_FORMAT
    /**
     * Slashes on both sides, so path is given without a leading slash.
     */
    @Fitworld.Version
    internal var version: String = "/v2/"
    private val headerMap = mutableMapOf(
        "Accept-Language" to EncryptedPreferences.acceptLanguage,
        "Client-Application" to "PME"
    )
    private var requireAuth = true
    internal var actualBody: Any? = null
    override var skipBaseResponse: Boolean = false
    override var backOffRate: Float = 1f
    override var maxNumRetries: Int = 1
    override var timeout: Int = 15000

    /**
     * Computed once on first read, so version() and queryParams() only take effect if called
     * before this. For example, with version "/v2/", path "users" and params a=1, b=2, this is
     * BASE_URL + "/v2/users?a=1&b=2".
     */
    override val fullUrl: String by lazy {
        Fitworld.BASE_URL + version + path + encodedQueryParams
    }
    /**
     * Cached on first read, so body() and jsonFormat() must come before it. A null body, or any
     * encoding failure, sends JsonRequest.EMPTY_JSON instead of throwing.
     */
    override val bodyBytes: ByteArray by lazy {
        val strBody = try {
            actualBody?.let {
                jsonFormat.encodeToString(
                    PolymorphicSerializer(Any::class), it
                )
            }
        } catch (_: Exception) {
            null
        }

        strBody?.toByteArray() ?: JsonRequest.EMPTY_JSON
    }

    /**
     * The query params so far, encoded and joined by "&". If there are query
     * parameters, the resulting String will begin with the "?", which
     * signifies the separation between path and parameters when appending to
     * a base url
     */
    internal val encodedQueryParams: String by lazy {
        // An empty map yields "" with no "?".
        queryParams.asSequence()
            .joinToString(separator = "&", transform = ::formatQueryParam)
            .let { if (it.isNotEmpty()) "?$it" else it }
    }

    /*
     * Adds the stored authorization header when the request requires auth
     */
    override val capturedHeaders: MutableMap<String, String>
        get() {
            // Every read writes the stored token into headerMap, and nothing removes it. noAuth()
            // must therefore come before any read, including the one inside headers().
            if (requireAuth) {
                EncryptedPreferences.getAuthorization()?.let { headerMap["Authorization"] = it }
            }
            return headerMap
        }

    override fun version(@Fitworld.Version version: String): RequestBuilder<O, E> {
        this.version = version
        return this
    }

    /**
     * A null value swaps the chain to a ValidationFailure carrying failureCode.
     */
    override fun validateNotNull(value: Any?, failureCode: Int): RequestSettingsAndValidation<O> =
        if (value != null) this else ValidationFailure<O, E>(failureCode)

    override fun excludeFromLog(vararg statusCodes: Int): RequestBuilder<O, E> {
        logExcludeCodes.addAll(statusCodes.asSequence())
        return this
    }

    override fun queryParams(vararg pairs: Pair<String, String>): RequestBuilder<O, E> {
        queryParams.putAll(pairs)
        return this
    }

    override fun headers(vararg pairs: Pair<String, String>): RequestBuilder<O, E> {
        // This goes through capturedHeaders. When auth is required and a token is stored, a
        // caller's "Authorization" is replaced by the stored one on the next read.
        capturedHeaders.putAll(pairs)
        return this
    }

    override fun noAuth(): RequestBuilder<O, E> {
        requireAuth = false
        return this
    }

    override fun body(body: Any?): RequestBuilder<O, E> {
        actualBody = body
        return this
    }

    override fun jsonFormat(builderAction: JsonBuilder.() -> Unit): RequestBuilder<O, E> {
        // Builds a new Json from the current one, so repeated calls stack their settings. The
        // shared JSON_FORMAT is never changed.
        jsonFormat = Json(jsonFormat, builderAction)
        return this
    }

    /**
     * Sets zero retries and zero backoff, with the given timeout in milliseconds.
     */
    override fun noRetry(timeout: Int): RequestBuilder<O, E> {
        this.timeout = timeout
        maxNumRetries = 0
        backOffRate = 0f
        return this
    }

    override fun dispatch(listener: RequestSettingsAndValidation.ResourceListener<O>) {
        listener.onResource(Resource.Loading)
        // ZimmerNetworkError failures are reported with their error payload. Any other error
        // is reported as Resource.Error with the throwable itself.
        listener.run {
            val request = JsonRequest(
                this@RequestBuilder,
                { onResource(Resource.Success(it)) },
                { e -> if (e is ZimmerNetworkError) onResource(Resource.Error(e.error)) else onResource(Resource.Error(e)) }
            )
            NetworkManager.getInstance().addToRequestQueue(request)
        }
    }

    override fun dispatchLive(): LiveData<Resource<O>> {
        return super.dispatchLive()
    }

    /**
     * The future is the error listener and gets the response as a JsonElement. runInterruptible lets cancelling the
     * collector interrupt the blocking get(). flowOn keeps that wait off the collector's
     * dispatcher.
     */
    override fun asFlow(): Flow<O> = flow {
        RequestFuture.newFuture<JsonElement>().let {
            JsonRequest(this@RequestBuilder, { o -> it.onResponse(jsonFormat.encodeToJsonElement(serializer, o)) }, it).run {
                it.setRequest(this)
                NetworkManager.getInstance().addToBackgroundQueue(this)
                runInterruptible {
                    val jElem: JsonElement = it.get()
                    jElem.handleException<O>()
                    jsonFormat.decodeFromJsonElement(serializer, jElem)
                }
            }
        }.also { emit(it) }
    }.catch { throw it.unwrap() }
        .flowOn(Dispatchers.Default)

    companion object {
        @Retention(AnnotationRetention.RUNTIME)
        @IntDef(GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH, flag = false)
        internal annotation class HttpMethod

        // These values equal Volley's Request.Method constants, with GET taken from it directly.
        const val POST = 1
        const val PUT = 2
        const val DELETE = 3
        const val HEAD = 4
        const val OPTIONS = 5
        const val TRACE = 6
        const val PATCH = 7
        const val GET = Request.Method.GET

        inline fun <reified O, reified E> putWithError(path: String) =
            newInstance<O, E>(PUT, path)

        inline fun <reified O> put(path: String) =
            newInstance<O, Unit>(PUT, path)

        inline fun <reified O, reified E> postWithError(path: String) =
            newInstance<O, E>(POST, path)

        inline fun <reified O> post(path: String) =
            newInstance<O, Unit>(POST, path)

        inline fun <reified O, reified E> getWithError(path: String) =
            newInstance<O, E>(GET, path)

        inline fun <reified O> get(path: String) =
            newInstance<O, Unit>(GET, path)

        inline fun <reified O, reified E> headWithError(path: String): RequestBuilder<O, E> =
            newInstance(HEAD, path)

        inline fun <reified O> head(path: String) =
            newInstance<O, Unit>(HEAD, path)

        inline fun <reified O, reified E> deleteWithError(path: String) =
            newInstance<O, E>(DELETE, path)

        inline fun <reified O> delete(path: String) =
            newInstance<O, Unit>(DELETE, path)

        inline fun <reified O, reified E> traceWithError(path: String) =
            newInstance<O, E>(TRACE, path)

        inline fun <reified O> trace(path: String) =
            newInstance<O, Unit>(TRACE, path)

        inline fun <reified O, reified E> optionsWithError(path: String) =
            newInstance<O, E>(OPTIONS, path)

        inline fun <reified O> options(path: String) =
            newInstance<O, Unit>(OPTIONS, path)

        inline fun <reified O, reified E> patchWithError(path: String) =
            newInstance<O, E>(PATCH, path)

        inline fun <reified O> patch(path: String) =
            newInstance<O, Unit>(PATCH, path)

        inline fun <reified O, reified E> newInstance(
            @HttpMethod method: Int,
            path: String
        ) = RequestBuilder(
            method,
            path,
            serializer<O>(),
            serializer<E>()
        )

        // Unknown response fields are skipped rather than failing decoding.
        val JSON_FORMAT = Json {
            ignoreUnknownKeys = true
        }

        /**
         * This receiver <strong>must</strong> be a primitive [String], a
         * serializable [Map] | [List] | [Set], or a serializable class marked
         * with the [Serializable] annotation.
         */
        inline fun <reified T> T.toJsonBytes(): ByteArray =
            JSON_FORMAT.encodeToString(serializer(), this).toByteArray()

        // Walks the cause chain and returns the first ZimmerNetworkError, such as one wrapped by
        // the future's get(). If there is none, the original throwable is returned.
        fun Throwable.unwrap(): Throwable = if (this is ZimmerNetworkError) this
        else cause?.unwrap() ?: this

        // Loading is emitted before the first value. A failure ends the flow with Resource.Error
        // instead of rethrowing.
        fun <O> Flow<O>.toResourceFlow(): Flow<Resource<O>> = map<O, Resource<O>> { Resource.Success(it) }
            .onStart { emit(Resource.Loading) }
            .catch { emit(Resource.Error(it.unwrap())) }

        @JvmName("toResourceFlowOf")
        fun <O> toResourceFlow(flow: Flow<O>) = flow.toResourceFlow()

        /**
         * Envelope of an API response, with the payloads kept as raw [JsonElement]s
         */
        @Serializable
        internal data class BaseResponse(
            @Required
            @SerialName("IsValid")
            val isValid: Boolean = false,
            @Required
            @SerialName("StatusCode")
            val statusCode: Int = 0,
            @SerialName("Result")
            val result: JsonElement? = null,
            @SerialName("ErrorResult")
            val errorResult: JsonElement? = null,
            @SerialName("ErrorMessage")
            val errorMessage: String? = null,
            @SerialName("ValidationErrors")
            val validationErrors: ArrayList<ValidationError>? = null
        )

        @Serializable
        internal data class ValidationError(
            @SerialName("Message")
            val message: String? = null
        )
    }
}
