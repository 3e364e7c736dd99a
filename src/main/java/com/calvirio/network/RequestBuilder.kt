package com.calvirio.network

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.serializer

/**
 * Encoding uses the static type T, with the shared JSON_FORMAT.
 */
inline fun <reified T> T.toJson(): String =
    RequestBuilder.JSON_FORMAT.encodeToString(serializer<T>(), this)

// Registers T as a polymorphic subclass of Any so the body value can be encoded
inline fun <O, reified T : Any> RequestSettingsAndValidation<O>.jsonBody(value: T): RequestSettingsAndValidation<O> =
    jsonFormat {
        serializersModule = SerializersModule {
            polymorphic(Any::class) {
                subclass(T::class, serializer())
            }
        }
    }.body(value)
