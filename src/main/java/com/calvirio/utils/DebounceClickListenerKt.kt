/*
 * Sets a click listener with the default 500 ms debounce, replacing any existing one.
 */
@file:JvmName("DebounceClickListenerKt")

package com.calvirio.utils

import android.view.View

internal fun View.setOnDebounceClickListener(debounceClick: (View) -> Unit) {
    setOnClickListener(DebounceClickListener { debounceClick(it) })
}
