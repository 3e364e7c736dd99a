/*
 * Makes text clickable so a tap runs the callback, keeping the base link styling from
 * super.updateDrawState but turning off its underline.
 */
package com.calvirio.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ClickableSpanNoUnderline(val callback: () -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) {
        callback()
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
