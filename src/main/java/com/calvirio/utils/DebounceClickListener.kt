/*
 * Forwards a click only when more than the interval, 500 ms by default, has passed since the last
 * forwarded click. Dropped clicks do not reset the timer.
 */
package com.calvirio.utils

import android.view.View

internal class DebounceClickListener(
    private val defaultInterval: Int = 500,
    private val listener: (View) -> Unit
) : View.OnClickListener {

    private var last = 0L

    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - last > defaultInterval) {
            last = now
            listener(v)
        }
    }
}
