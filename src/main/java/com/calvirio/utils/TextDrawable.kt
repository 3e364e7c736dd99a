/*
 * The paint size is fixed at 24sp scaled by the display metrics. The intrinsic width and height
 * come from measuring the text with that paint, so views lay the drawable out around the text.
 * draw places the baseline so the text is centred vertically in the current bounds. Alpha and
 * color filter are applied directly to the paint.
 */
package com.calvirio.utils

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Draws a short text, such as a flag emoji, as a drawable of the text's own size.
 */
class TextDrawable(resources: Resources, private val text: CharSequence) : Drawable() {

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // With a scaled density of 2, 24sp gives a text size of 48 pixels.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, resources.displayMetrics)
    }

    /**
     * ascent is negative, so for ascent -40 and descent 10 the baseline sits 15 pixels below the
     * centre.
     */
    override fun draw(canvas: Canvas) {
        // Vertically centred in the bounds, starting at their left edge.
        val baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(text, 0, text.length, bounds.left.toFloat(), baseline, paint)
    }

    override fun getIntrinsicWidth() = paint.measureText(text, 0, text.length).roundToInt()

    /**
     * Uses the font's line spacing, so every text gets the same height.
     */
    override fun getIntrinsicHeight() = paint.getFontMetricsInt(null)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Always translucent, as the text leaves the rest of the bounds transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    private companion object {
        const val TEXT_SIZE_SP = 24f
    }
}
