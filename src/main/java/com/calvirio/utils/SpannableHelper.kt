/*
 * Wraps text in a SpannableString and, given a context, makes the range from start (inclusive) to
 * end (exclusive) bold and tinted with the color resource that context resolves.
 */
package com.calvirio.utils

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString

import androidx.core.content.ContextCompat

object SpannableHelper {
    fun getBoldColorSpannable(
        context: Context?,
        color: Int,
        string: String,
        start: Int,
        end: Int
    ): SpannableString {
        // Without a context the color resource cannot be resolved, so the text comes back
        // unstyled.
        if(context == null) {
            return android.text.SpannableString(string)
        }
        val spannable = android.text.SpannableString(string)
        val colorSpan = android.text.style.ForegroundColorSpan(
            ContextCompat.getColor(
                context,
                color
            )
        )
        spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(
            android.text.style.StyleSpan(Typeface.BOLD),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }
}
