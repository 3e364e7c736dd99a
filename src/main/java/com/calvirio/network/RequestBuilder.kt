package com.calvirio.network

import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.serializer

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
