package com.calvirio.network

sealed class Resource<out T> {
    class Success<T>(val data: T) : Resource<T>()
    /**
     * Extends Resource<Nothing> so it fits any Resource<T>; E is unrelated to T.
     */
    class Error<E>(val error: ZimmerError<E>) : Resource<Nothing>()
    object Loading : Resource<Nothing>()
}
