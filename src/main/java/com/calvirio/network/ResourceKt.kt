@file:JvmName("ResourceKt")

package com.calvirio.network

/**
 * Returns the data if this is a Success, null otherwise
 */
fun <T> Resource<T>.asSuccess(): T? = (this as? Resource.Success)?.data
