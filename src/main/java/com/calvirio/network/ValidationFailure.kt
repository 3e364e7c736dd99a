/*
 * Represents a request whose validation has already failed. Every setter returns the same instance
 * unchanged, so a chain of settings after the failure still ends in dispatch or asFlow. Those
 * report the stored failure code instead of sending anything.
 */
package com.calvirio.network

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonBuilder
import kotlin.Pair

class ValidationFailure<O, E : Any?> (private val failureCode: Int) : RequestSettingsAndValidation<O> {
    override fun dispatch(listener: RequestSettingsAndValidation.ResourceListener<O>) {
        // Posts to the main looper, so the listener runs later on the main thread, as dispatchLive
        // needs. It sees Loading first and then the Error carrying failureCode.
        Handler(Looper.getMainLooper()).post {
            listener.onResource(Resource.Loading)
            listener.onResource(Resource.Error(ZimmerError<E>(failureCode)))
        }
    }

    override fun asFlow(): Flow<O> = flow {
        throw ZimmerNetworkError(ZimmerError<E>(failureCode))
    }

    /**
     * Ignores its arguments, so the first failure's code is the one kept.
     */
    override fun validateNotNull(value: Any?, failureCode: Int): ValidationFailure<O, E> {
        return this
    }

    override fun excludeFromLog(vararg statusCodes: Int): ValidationFailure<O, E> {
        return this
    }

    override fun queryParams(vararg pairs: Pair<String, String>): ValidationFailure<O, E> {
        return this
    }

    override fun headers(vararg pairs: Pair<String, String>): ValidationFailure<O, E> {
        return this
    }

    override fun body(body: Any?): ValidationFailure<O, E> {
        return this
    }

    override fun noRetry(timeout: Int): ValidationFailure<O, E> {
        return this
    }

    override fun noAuth(): ValidationFailure<O, E> {
        return this
    }

    override fun version(version: String): ValidationFailure<O, E> {
        return this
    }

    override fun jsonFormat(builderAction: JsonBuilder.() -> Unit): ValidationFailure<O, E> {
        return this
    }
}
