/*
 * Lets a caller be told that a given fragment has completed.
 */
package com.calvirio

interface ZimmerFragmentCallback {
    fun onComplete(fragment: ZimmerFragment)
}
