/*
 * Singleton failure kinds for file caching, each a FileResult subtype.
 */
package com.calvirio.utils

sealed class FileCacheError : FileResult() {
    object GenericVideoError : FileCacheError()

    object Timeout : FileCacheError()

    object Other : FileCacheError()

}
