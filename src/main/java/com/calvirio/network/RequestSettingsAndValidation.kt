/*
 * Describes a request builder whose setters each return the builder, so a call chain configures
 * the request before it is started through dispatch, asFlow or dispatchLive. Results arrive as
 * Resource values through a ResourceListener, and dispatchLive wraps that listener so each result
 * replaces the value of a LiveData.
 */
package com.calvirio.network

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonBuilder
import kotlin.Pair

interface RequestSettingsAndValidation<O> {
    interface ResourceListener<T> {
        fun onResource(result: Resource<out T>)
    }

    fun dispatch(listener: ResourceListener<O>)

    fun asFlow(): Flow<O>

    /**
     * Assigning LiveData.value is only allowed on the main thread, so dispatch must call the
     * listener there. The returned LiveData keeps only the latest Resource.
     */
    fun dispatchLive() : LiveData<Resource<O>> {
        val liveData = MutableLiveData<Resource<O>>()
        dispatch(object : ResourceListener<O> {
            override fun onResource(result: Resource<out O>) {
                liveData.value = result
            }
        })
        return liveData
    }

    fun validateNotNull(value : Any?, failureCode: Int): RequestSettingsAndValidation<O>
    fun excludeFromLog(vararg statusCodes : Int): RequestSettingsAndValidation<O>
    /**
     * Sets query params for the request.
     * @param pairs Pairs of key / value of query parameters
     */
    fun queryParams(vararg pairs: Pair<String, String>) : RequestSettingsAndValidation<O>
    fun headers(vararg pairs: Pair<String, String>) : RequestSettingsAndValidation<O>
    fun body(body : Any?) : RequestSettingsAndValidation<O>
    fun noRetry(timeout: Int = 15000) : RequestSettingsAndValidation<O>
    fun noAuth() : RequestSettingsAndValidation<O>
    fun version(@Fitworld.Version version: String) : RequestSettingsAndValidation<O>
    fun jsonFormat(builderAction: JsonBuilder.() -> Unit) : RequestSettingsAndValidation<O>
}
