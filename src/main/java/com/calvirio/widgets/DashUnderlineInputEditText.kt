package com.calvirio.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.util.LayoutDirection
import android.util.TypedValue.COMPLEX_UNIT_PX
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.calvirio.R
import com.calvirio.utils.dpToPx

/**
 * An EditText which displays an underline with dash underneath.
 *
 * Set the number of dashes by using
 * ```
 * app:dashCount="number"
 * ```
 * This number must be nonnegative, otherwise there will be a crash.
 */
class DashUnderlineInputEditText
/**
 * Allows custom XML to use this view
 */
constructor(context: Context, attrs: AttributeSet?) :
        TextInputEditText(context, attrs) {

    /**
     * Padding between the dashes and the bottom edge of the view.
     */
    private val padding = dpToPx(PADDING_DP, context)

    /**
     * Retrieve the space between dashes.
     */
    private val gapWidth = dpToPx(DASH_GAP_WIDTH_DP, context).toFloat()

    /**
     * Paint canvas for the path.
     */
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Path to define dashes on the paint canvas.
     */
    private val path = Path()

    // The direction is read once, at construction. Later layout direction changes do not move
    // where onDraw starts the dashes.
    private val isRtl = layoutDirection == LayoutDirection.RTL

    /**
     * The number of dashes; setting it keeps the gap count in sync.
     */
    private var dashCount = DEFAULT_DASH_COUNT
        set(dashCountParam) {
            field = dashCountParam
            // gapCount stays one less than dashCount. For example, 4 dashes have 3 gaps.
            gapCount = dashCountParam - 1
        }

    /**
     * The number of spaces between dashes.
     */
    private var gapCount = DEFAULT_DASH_COUNT - 1

    private var endPadding = dpToPx(PADDING_END_DP, context).toFloat()

    private var startPadding = dpToPx(PADDING_START_DP, context).toFloat()

    /**
     * The width of the text made of one digit per dash.
     */
    private val fullTextWidth: Float

    private var dashWidth = 0f

    init {
        val attributes = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.DashUnderlineInputEditText,
                0,
                0
        )
        try {
            // dashCount must be set before the width measurement below, which builds its sample
            // text from it.
            dashCount = attributes.getInt(0, DEFAULT_DASH_COUNT)
            endPadding = attributes.getDimension(1, endPadding)
            startPadding = attributes.getDimension(2, startPadding)
        } finally {
            attributes.recycle()
        }

        dashPaint.style = Paint.Style.STROKE
        dashPaint.strokeCap = Paint.Cap.ROUND
        dashPaint.strokeWidth = dpToPx(DASH_STROKE_WIDTH_DP, context).toFloat()
        dashPaint.color = ContextCompat.getColor(context, R.color.grey4)

        //Creates a spacing between characters that helps define the length dashes.
        letterSpacing = 1f

        //Sets the font size of the text to be much bigger than original. Text is scaled down according to the length of the dash.
        setTextSize(COMPLEX_UNIT_PX, resources.getDimension(R.dimen.margin_large))

        // These two variables are used to extrapolate a get dash width.
        val tempBounds0 = Rect()
        // Measurement happens after the text size and letterSpacing are set, since both change the
        // bounds.
        paint.getTextBounds("0", 0, 1, tempBounds0)
        val digitWidth = tempBounds0.width().toFloat()
        val tempBounds00 = Rect()
        paint.getTextBounds("00", 0, 2, tempBounds00)
        val twoDigitWidth = tempBounds00.width().toFloat()

        // This is the extra width letter spacing adds between two digits. For example, "0" = 20px
        // and "00" = 50px give 10px.
        val doubleDigitSpacingCompensation = twoDigitWidth - (2f * digitWidth)

        val fullCodeText = "0".repeat(dashCount)

        val tempBoundsFullText = Rect()
        paint.getTextBounds(fullCodeText, 0, fullCodeText.length, tempBoundsFullText)
        // This adds 55% of one inter-digit spacing to the full text bounds. For example, 110 + 10
        // * 0.55 = 115.5px.
        fullTextWidth = tempBoundsFullText.width() + doubleDigitSpacingCompensation * 0.55f

        // Each dash gets an equal share of what remains after the gaps. For example, (115.5 - 3 *
        // 30) / 4 = 6.375px.
        dashWidth = (fullTextWidth - (gapWidth * gapCount)) / dashCount
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val bottom = height - padding.toFloat()
        // The path is reused to avoid allocating on every draw, so it must be reset first.
        val path = this.path
        // Reset the current path as it has no knowledge of the mutated lines.
        path.reset()
        // In RTL the dashes still run left to right, but begin after endPadding instead of
        // startPadding.
        var x = if (isRtl) endPadding else startPadding
        for (i in 0 until dashCount) {
            path.moveTo(x, bottom)
            x += dashWidth
            path.lineTo(x, bottom)
            x += gapWidth
        }
        canvas?.drawPath(path, dashPaint)
    }

}
