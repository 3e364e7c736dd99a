package com.calvirio.network

import com.calvirio.utils.toZimmerError

sealed class Resource<out T> {
    class Success<T>(val data: T) : Resource<T>()
    /**
     * Extends Resource<Nothing> so it fits any Resource<T>; the error's response type is unrelated to T.
     */
    class Error(error: ZimmerError<Any?>) : Resource<Nothing>() {
        @Suppress("UNCHECKED_CAST")
        val error = error as ZimmerError<Any>

        // A thrown failure: a ZimmerNetworkError gives its error, anything else is converted.
        constructor(throwable: Throwable) : this((throwable as? ZimmerNetworkError)?.error ?: throwable.toZimmerError())
    }
    object Loading : Resource<Nothing>()
}
