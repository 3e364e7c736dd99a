package com.calvirio.settings

interface SettingsCallbacks {
    /**
     * Destinations are plain string keys, so sender and receiver must use the same spelling.
     */
    fun onNavEvent(destination: String)
    fun onBackPress()
    fun onToggleProgressIndicator(show: Boolean)  // true to show, false to hide
}
