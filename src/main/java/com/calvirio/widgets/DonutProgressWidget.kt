/*
 * Draws a circular progress ring with a filled inner circle and centered text, and animates it
 * toward a fraction passed to setDonutProgress. Colors, stroke widths, max, progress, starting
 * angle and text start from code defaults, are overridden by XML attributes in init, and are saved
 * to and restored from a Bundle. Each appearance setter calls invalidate. onDraw rebuilds the arc
 * bounds from the current size and draws the inner circle, the unfinished arc, the gradient
 * finished arc on top, and then the ellipsized text. Paints and the gradient are created lazily on
 * first use from the values the fields hold at that moment.
 */
package com.calvirio.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.os.Parcelable
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.calvirio.R
import com.calvirio.ZimmerApplication
import com.calvirio.utils.dpToPx
import com.calvirio.utils.spToPx
import java.text.NumberFormat
import kotlin.math.roundToInt

class DonutProgressWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {
    private val startColor = ContextCompat.getColor(ZimmerApplication.app, R.color.teal_light)
    private val endColor = ContextCompat.getColor(ZimmerApplication.app, R.color.blue)
    /**
     * Created on first access, so this paint and the others below take the color and width the
     * fields hold then; later changes to those fields do not reach a paint that already exists.
     */
    private val finishedPaint by lazy {
        Paint().apply {
            color = finishedStrokeColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = finishedStrokeWidth
            strokeCap = Paint.Cap.ROUND
        }
    }
    private val unfinishedPaint by lazy {
        Paint().apply {
            color = unfinishedStrokeColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = unfinishedStrokeWidth
        }
    }
    private val innerCirclePaint by lazy {
        Paint().apply {
            color = innerBackgroundColor
            isAntiAlias = true
        }
    }
    private val textPaint by lazy {
        TextPaint().apply {
            color = textColor
            textSize = donutTextSize
            isAntiAlias = true
        }
    }
    /**
     * Vertical gradient from the top edge down to the view's height. It is lazy so height is read
     * at first draw, after layout, and not in the constructor, where it is still zero.
     */
    private val linearGradient by lazy {
        LinearGradient(0f, 0f, 0f, height.toFloat(), startColor, endColor, Shader.TileMode.MIRROR)
    }
    private val outerRect = RectF()
    private val outerRect2 = RectF()
    private var donutTextSize: Float
    private var finishedStrokeWidth: Float
    private var unfinishedStrokeWidth: Float
    private var innerBackgroundColor: Int
    private var finishedStrokeColor: Int
    private var unfinishedStrokeColor: Int
    var max: Int = 100
        get
        set(value) {
            // Zero and negative values are ignored, which keeps max positive for the division in
            // progressAngle.
            if (value > 0) {
                field = value
                invalidate()
            }
        }
    var progress = 0
        get
        /**
         * Only this class can set progress. Values above max wrap: with max 100, 150 becomes 50,
         * while exactly 100 stays as a full ring.
         */
        private set(value) {
            field = value
            if (field > max) {
                field %= max
            }
            invalidate()
        }
    var startingDegree: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    var text: String = resources.getString(R.string.gen_n_a)
        set(value) {
            field = value
            invalidate()
        }
    private var textColor: Int
    /**
     * Sweep of the finished arc in degrees: progress 25 of max 100 gives 25 / 100 * 360 = 90.
     */
    private val progressAngle: Float
        get() = progress.toFloat() / max * 360f
    /**
     * Subtracted from the clip width before ellipsizing, so the text is cut short well before the
     * full canvas width.
     */
    private var textReduceWidth: Float


    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; the superclass
         * state is nested under INSTANCE_STATE.
         */
        private const val INSTANCE_STATE = "saved_instance"
        private const val INSTANCE_TEXT_COLOR = "text_color"
        private const val INSTANCE_TEXT_SIZE = "text_size"
        private const val INSTANCE_FINISHED_STROKE_COLOR = "finished_stroke_color"
        private const val INSTANCE_UNFINISHED_STROKE_COLOR = "unfinished_stroke_color"
        private const val INSTANCE_MAX = "max"
        private const val INSTANCE_PROGRESS = "progress"
        private const val INSTANCE_TEXT = "text"
        private const val INSTANCE_FINISHED_STROKE_WIDTH = "finished_stroke_width"
        private const val INSTANCE_UNFINISHED_STROKE_WIDTH = "unfinished_stroke_width"
        private const val INSTANCE_BACKGROUND_COLOR = "inner_background_color"
        private const val INSTANCE_STARTING_DEGREE = "starting_degree"
    }

    init {
        // Default values, overridden by XML attributes below
        donutTextSize = spToPx(context, 16).toFloat()
        finishedStrokeWidth = dpToPx(context, 12).toFloat()
        unfinishedStrokeWidth = dpToPx(context, 12).toFloat()
        textReduceWidth = dpToPx(context, 40).toFloat()
        textColor = ContextCompat.getColor(ZimmerApplication.app, R.color.app_color)
        finishedStrokeColor = endColor
        unfinishedStrokeColor = ContextCompat.getColor(ZimmerApplication.app, R.color.black)
        innerBackgroundColor = ContextCompat.getColor(ZimmerApplication.app, R.color.alpha_black)

        // Apply XML attributes
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.DonutProgressWidget, defStyleAttr, 0)
        initByAttributes(typedArray)
        // Recycling returns the array to the shared pool, so it must not be read after this line.
        typedArray.recycle()
    }

    private fun initByAttributes(typedArray: TypedArray) {
        finishedStrokeColor = typedArray.getColor(R.styleable.DonutProgressWidget_donut_finished_color, finishedStrokeColor)
        unfinishedStrokeColor = typedArray.getColor(R.styleable.DonutProgressWidget_donut_unfinished_color, unfinishedStrokeColor)
        // max is read before progress so the progress setter wraps against the XML max and not the
        // default 100.
        max = typedArray.getInt(R.styleable.DonutProgressWidget_donut_max, max)
        progress = typedArray.getInt(R.styleable.DonutProgressWidget_donut_progress, 0)
        finishedStrokeWidth = typedArray.getDimension(R.styleable.DonutProgressWidget_donut_finished_width, finishedStrokeWidth)
        unfinishedStrokeWidth = typedArray.getDimension(R.styleable.DonutProgressWidget_donut_unfinished_width, unfinishedStrokeWidth)
        startingDegree = typedArray.getInt(R.styleable.DonutProgressWidget_donut_starting_degree, startingDegree)
        innerBackgroundColor = typedArray.getColor(R.styleable.DonutProgressWidget_donut_inner_background, innerBackgroundColor)
        // The text is replaced only when the attribute is present; otherwise the initial string
        // resource stays.
        typedArray.getString(R.styleable.DonutProgressWidget_donut_progress_text)?.let { text = it }
        textColor = typedArray.getColor(R.styleable.DonutProgressWidget_donut_text_color, textColor)
        donutTextSize = typedArray.getDimension(R.styleable.DonutProgressWidget_donut_text_size, donutTextSize)
    }

    /**
     * Takes a fraction where 1.0 is a full ring: 0.456 becomes the locale's percent text (46% in
     * English) and an animation to 46. Degree 270 puts the start at the top, because canvas angles
     * run clockwise from the 3 o'clock position.
     */
    fun setDonutProgress(progress: Double) {
        text = NumberFormat.getPercentInstance().format(progress)
        startingDegree = 270
        setProgressWithAnimation(progress)
    }

    private fun setProgressWithAnimation(progress: Double) {
        val percent = (progress * 100).roundToInt()
        // Skipped when the rounded percent already equals the current progress, so an unchanged
        // value does not restart the ring from zero.
        if (percent != this.progress) {
            this.progress = percent
            // Counts from 0 up to the stored progress, which the setter may have wrapped (150
            // becomes 50). Each frame goes through the private setter, which invalidates the view.
            // The duration is 25 ms per unit, so 46 takes 1150 ms.
            ValueAnimator.ofInt(0, this.progress).apply {
                addUpdateListener { this@DonutProgressWidget.progress = it.animatedValue as Int }
                duration = (this@DonutProgressWidget.progress * 25).toLong()
                interpolator = DecelerateInterpolator()
                start()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = measure(widthMeasureSpec)
        val height = measure(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * EXACTLY uses the given size. Otherwise the default is 100dp, capped by the parent's limit
     * under AT_MOST and used as is under UNSPECIFIED.
     */
    private fun measure(measureSpec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = dpToPx(context, 100).toInt()
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Both arcs use the bounds inset by the thicker stroke, so strokes centred on the arc path
        // stay inside the view.
        val delta = Math.max(finishedStrokeWidth, unfinishedStrokeWidth)
        outerRect.set(delta, delta, width - delta, height - delta)
        outerRect2.set(delta, delta, width - delta, height - delta)

        // With both strokes at 36 px on a 300 px wide view, the radius is (300 - 36 + 0) / 2 =
        // 132.
        val innerCircleRadius = ((width - Math.min(finishedStrokeWidth, unfinishedStrokeWidth) + Math.abs(finishedStrokeWidth - unfinishedStrokeWidth)).toFloat() / 2)

        canvas.drawCircle(width / 2f, height / 2f, innerCircleRadius, innerCirclePaint)
        // Assigning the shader here builds the lazy gradient on the first draw.
        finishedPaint.shader = linearGradient
        // The unfinished arc covers the rest of the circle from where the finished arc ends: start
        // 270 with a 90 degree angle runs from 360 for 270 degrees. It is drawn first, so the
        // finished arc's round caps lie on top of it.
        canvas.drawArc(outerRect, startingDegree.toFloat() + progressAngle, 360 - progressAngle, false, unfinishedPaint)
        canvas.drawArc(outerRect, startingDegree.toFloat(), progressAngle, false, finishedPaint)

        if (text.isNotEmpty()) {
            // ascent is negative, so with ascent -30 and descent 8 this is -22, and on a 300 px
            // tall view the baseline at (300 + 22) / 2 = 161 centres the glyphs vertically.
            val textHeight = textPaint.descent() + textPaint.ascent()
            val textString = TextUtils.ellipsize(text, textPaint, canvas.clipBounds.width() - textReduceWidth, TextUtils.TruncateAt.END).toString()
            canvas.drawText(textString, (width - textPaint.measureText(textString)) / 2.0f,
                    (height - textHeight) / 2.0f, textPaint)
        }
    }

    /**
     * Packs the superclass state and every style and progress field into one Bundle;
     * onRestoreInstanceState reads the same keys back.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState())
        bundle.putInt(INSTANCE_TEXT_COLOR, textColor)
        bundle.putFloat(INSTANCE_TEXT_SIZE, donutTextSize)
        bundle.putInt(INSTANCE_FINISHED_STROKE_COLOR, finishedStrokeColor)
        bundle.putInt(INSTANCE_UNFINISHED_STROKE_COLOR, unfinishedStrokeColor)
        bundle.putInt(INSTANCE_MAX, max)
        bundle.putInt(INSTANCE_STARTING_DEGREE, startingDegree)
        bundle.putInt(INSTANCE_PROGRESS, progress)
        bundle.putString(INSTANCE_TEXT, text)
        bundle.putFloat(INSTANCE_FINISHED_STROKE_WIDTH, finishedStrokeWidth)
        bundle.putFloat(INSTANCE_UNFINISHED_STROKE_WIDTH, unfinishedStrokeWidth)
        bundle.putInt(INSTANCE_BACKGROUND_COLOR, innerBackgroundColor)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // max is restored before progress so the progress setter wraps against the saved max. The
        // superclass state is unwrapped last and passed on.
        if (state is Bundle) {
            textColor = state.getInt(INSTANCE_TEXT_COLOR)
            donutTextSize = state.getFloat(INSTANCE_TEXT_SIZE)
            finishedStrokeColor = state.getInt(INSTANCE_FINISHED_STROKE_COLOR)
            unfinishedStrokeColor = state.getInt(INSTANCE_UNFINISHED_STROKE_COLOR)
            finishedStrokeWidth = state.getFloat(INSTANCE_FINISHED_STROKE_WIDTH)
            unfinishedStrokeWidth = state.getFloat(INSTANCE_UNFINISHED_STROKE_WIDTH)
            innerBackgroundColor = state.getInt(INSTANCE_BACKGROUND_COLOR)
            max = state.getInt(INSTANCE_MAX)
            startingDegree = state.getInt(INSTANCE_STARTING_DEGREE)
            progress = state.getInt(INSTANCE_PROGRESS)
            text = state.getString(INSTANCE_TEXT, text)
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE))
        }
        // Any state that is not a Bundle goes straight to the superclass.
        if (state !is Bundle) {
            super.onRestoreInstanceState(state)
        }
    }
}
