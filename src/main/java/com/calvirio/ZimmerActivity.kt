package com.calvirio

/**
 * Action string and its value extra key. Senders and receivers must use identical strings.
 */
const val ACTION_ENABLE_TOUCH = "com.zimmerbiomet.calvirio.enable_touch"
const val ACTION_ENABLE_TOUCH_VALUE = "com.zimmerbiomet.calvirio.enable_touch.value"
