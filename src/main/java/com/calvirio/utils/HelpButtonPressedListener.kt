/*
 * Single-method callback for a help-button press that returns a Boolean.
 */
package com.calvirio.utils

interface HelpButtonPressedListener {
    fun onHelpButtonPressed(): Boolean
}
