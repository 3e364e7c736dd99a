package com.calvirio

/**
 * An interface to implement in an activity/fragment that can hide the keyboard.
 */
interface HideKeyboard {
    /**
     * Hides keyboard.
     */
    fun hideVKB()
}
