@file:JvmName("LiveDataKt")

package com.calvirio.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.switchMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Redirect LiveData field to a new source.
 */
fun <T> redirectLiveData() = object : ReadWriteProperty<Any, LiveData<T>> {
    val mediator = MediatorLiveData<T>()
    var source: LiveData<T>? = null

    // Always the same mediator, so observers stay attached when the source is reassigned.
    override fun getValue(thisRef: Any, property: KProperty<*>): MediatorLiveData<T> {
        return mediator
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: LiveData<T>) {
        // Drop the old source first so it can no longer push values into the mediator.
        source?.also { mediator.removeSource(it) }
        source = value
        mediator.addSource(value) { mediator.value = it }
    }
}

/**
 * Emits only the non-null values of the source.
 */
fun <T : Any> LiveData<T?>.filterNotNull(): LiveData<T> = MediatorLiveData<T>().apply {
    // Don't initialize the mediator live data w/ any value
    // Only observe changes
    addSource(this@filterNotNull) { if (it != null) value = it }
}

/**
 * When transform returns null, the result is backed by no source and stops emitting until a later
 * input maps to a non-null LiveData.
 */
inline fun <X, Y> LiveData<X>.switchMapOrNull(crossinline transform: (input: X) -> LiveData<Y>?): LiveData<Y> =
        switchMap { transform(it) }
