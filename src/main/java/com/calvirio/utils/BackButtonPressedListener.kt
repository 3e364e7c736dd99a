/*
 * Single callback that implementers use to react to a back button press.
 */
package com.calvirio.utils

interface BackButtonPressedListener {
    fun onBackButtonPressed()
}
