/*
 * Draws a slider as a rounded track with an axis line, tick marks and a circular thumb, laid out
 * horizontally or vertically depending on the orientation attribute. Tick centers are computed in
 * drawTickMarks on the first draw after the tickPositions list has been emptied, and the touch
 * handlers read that list, so a draw must follow any clear before touches are handled. Down and
 * move events snap the thumb to a tick within 10px or clamp it to the end ticks, and lift moves it
 * to the nearest tick. Each resolved position sets currentValue and calls reportValue, which fires
 * the int listener and, when a text list is set, the string listener. setValue only records the
 * value and relies on resumeFlag so the next tick rebuild places the thumb.
 */
package com.calvirio.widgets

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.calvirio.R
import com.calvirio.utils.dpToPx
import kotlin.math.abs

class SlideToSelect @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr), View.OnTouchListener {

    private val paint = Paint()

    private var backColor = -0xffff01
    private var axisColor = -0x1
    private var thumbColor = -0xff01
    private var thumbTrimColor = -0x1
    private var thumbTrimWidth = 4f
    private var axisWidth = 2f
    private var thumbScale = 0.85f
    private var rangeMax = 11
    private var capModifier = 1f
    private var verticalOrientation = false

    /**
     * Tick centers in pixels along the slider length, where the list index is the value. In
     * vertical mode, index 0 sits at the far end, so the positions decrease as the index rises.
     * Clearing the list makes the next draw rebuild it.
     */
    private val tickPositions = arrayListOf<Float>()

    var shouldDrawTickMarks: Boolean = true
        @JvmName("shouldDrawTickMarks") set

    /**
     * drawTickMarks draws a mark on every (rangeMax / tickCount)-th tick. For example, rangeMax 12
     * with tickCount 4 gives a step of 3, so marks appear at indices 0, 3, 6 and 9.
     */
    var tickCount = rangeMax
        @JvmName("tickCount") set

    private var currentValue = 0
    private var listener: ((Int) -> Unit)? = null
    private var valueSet: List<String>? = null
    private var valueSlideListener: ((String) -> Unit)? = null

    /**
     * Thumb center along the slider's long axis: x when horizontal, y when vertical. drawThumb
     * uses it only once hasValue is true.
     */
    private var thumbX = 0f
    private var hasValue = false
    /**
     * Set by setValue so the next tick rebuild moves the thumb onto the chosen value's tick and
     * reports it.
     */
    private var resumeFlag = false

    init {
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SlideToSelect,
            defStyleAttr, 0
        )

        paint.isAntiAlias = true

        setStyleables(a)

        setOnTouchListener(this)
    }

    fun setShouldDrawTickMarks(draw: Boolean) {
        shouldDrawTickMarks = draw
    }

    fun setTickCount(count: Int) {
        tickCount = count
    }

    fun setOnSlide(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    /**
     * The range becomes the list size, and each reported index maps to
     * valuesToSelect[currentValue]. Clearing tickPositions makes the next draw space the ticks for
     * the new count.
     */
    fun setTextValuesAndListener(valuesToSelect: List<String>, listener: ((String) -> Unit)? = null) {
        this.valueSet = valuesToSelect
        this.valueSlideListener = listener
        rangeMax = valuesToSelect.size
        tickCount = rangeMax
        this.tickPositions.clear()
        invalidate()
    }

    private fun reportValue() {
        hasValue = true
        listener?.invoke(currentValue)
        // The lambda parameter named listener is the value list, indexed by the current value.
        valueSet?.let { listener -> valueSlideListener?.invoke(listener[currentValue]) }
    }

    /**
     * Values outside 0 until rangeMax are ignored. The thumb is positioned during the next draw
     * rather than here, because tick positions depend on the view size known at draw time.
     */
    fun setValue(value: Int) {
        if (value in 0 until rangeMax) {
            currentValue = value
            hasValue = true
            resumeFlag = true
            tickPositions.clear()
            invalidate()
        }
    }

    private fun setStyleables(a: TypedArray) {
        backColor = a.getColor(R.styleable.SlideToSelect_background, backColor)
        axisColor = a.getColor(R.styleable.SlideToSelect_axisColor, axisColor)
        thumbColor = a.getColor(R.styleable.SlideToSelect_thumbColor, thumbColor)
        thumbTrimColor = a.getColor(R.styleable.SlideToSelect_thumbTrimColor, thumbTrimColor)
        thumbTrimWidth = a.getDimension(R.styleable.SlideToSelect_thumbTrimWidth, thumbTrimWidth)
        axisWidth = a.getDimension(R.styleable.SlideToSelect_axisWidth, axisWidth)
        thumbScale = a.getFloat(R.styleable.SlideToSelect_thumbScale, thumbScale)
        rangeMax = a.getInteger(R.styleable.SlideToSelect_rangeMax, rangeMax)
        tickCount = rangeMax
        capModifier = a.getFloat(R.styleable.SlideToSelect_capModifier, capModifier)
        // An orientation attribute value of 1 means vertical, and any other value means
        // horizontal.
        verticalOrientation = a.getInt(R.styleable.SlideToSelect_orientation, 0) == 1

        a.recycle()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Only the coordinate along the slider's long axis matters.
        val touchPos = if (verticalOrientation) event.y else event.x
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                thumbX = getSnapValue(touchPos)
            }
            MotionEvent.ACTION_MOVE -> {
                // Stops parent containers from intercepting the drag, for example to scroll.
                // ACTION_UP lifts this again.
                v.parent.requestDisallowInterceptTouchEvent(true)
                thumbX = getSnapValue(touchPos)
            }
            MotionEvent.ACTION_UP -> {
                v.parent.requestDisallowInterceptTouchEvent(false)
                // On lift the thumb goes to the nearest tick however far away it is, so it never
                // rests between ticks.
                thumbX = getShortestDistance(touchPos)
            }
        }
        // Consuming every event keeps MOVE and UP events coming for this gesture.
        return true
    }

    // Snaps to a tick within 10px of the touch, clamped to the ends of the axis
    private fun getSnapValue(xPos: Float): Float {
        var snapPos = xPos
        // The first tick within 10px wins. Example, horizontal ticks at 50/100/150: a touch at 95
        // gives value 1 and the thumb at 100, while a touch at 120 matches no tick, so the thumb
        // follows to 120 and currentValue stays unchanged.
        for (i in (if (verticalOrientation) rangeMax - 1 downTo 0 else 0 until rangeMax)) {
            if (abs(xPos - tickPositions[i]) < 10) {
                currentValue = i
                snapPos = tickPositions[i]
                break
            }
        }

        // start is the smallest coordinate; in vertical mode the list is descending, so that is
        // the last entry. A touch beyond either end clamps the thumb to that end tick and selects
        // its index.
        val start = if (verticalOrientation) tickPositions.last() else tickPositions.first()
        val end = if (verticalOrientation) tickPositions.first() else tickPositions.last()

        val newXPos = when {
            xPos < start -> {
                currentValue = if (verticalOrientation) tickPositions.size - 1 else 0
                start
            }
            xPos > end -> {
                currentValue = if (verticalOrientation) 0 else tickPositions.size - 1
                end
            }
            else -> snapPos
        }

        postInvalidate()
        // Listeners fire on every down and move event, even when the value has not changed.
        reportValue()

        return newXPos
    }

    /**
     * Linear scan for the closest tick. Because the comparison is a strict <, a tie keeps the
     * lower index.
     */
    private fun getShortestDistance(xPos: Float): Float {
        var minDist = Float.MAX_VALUE
        var index = 0
        for (i in 0 until rangeMax) {
            if (abs(xPos - tickPositions[i]) < minDist) {
                minDist = abs(xPos - tickPositions[i])
                index = i
            }
        }

        currentValue = index

        postInvalidate()
        reportValue()
        return tickPositions[index]
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawBackground(canvas)

        drawAxis(canvas)

        drawTickMarks(canvas)

        drawThumb(canvas)

    }

    private fun drawBackground(canvas: Canvas) {
        // mWidth is the thickness and mHeight the length. The horizontal branch swaps them, so the
        // rectangle is always length by thickness, and a radius of half the thickness gives
        // rounded ends.
        val mWidth = sliderThickness().toFloat()
        val mHeight = sliderLength().toFloat()
        val radius = sliderThickness() / 2f
        paint.color = backColor
        paint.style = Paint.Style.FILL
        when {
            verticalOrientation -> {
                canvas.drawRoundRect(0f, 0f, mWidth, mHeight, radius, radius, paint)
            }
            !verticalOrientation -> {
                canvas.drawRoundRect(0f, 0f, mHeight, mWidth, radius, radius, paint)
            }
        }
    }

    private fun drawAxis(canvas: Canvas) {
        // The axis is inset 16dp from each end, regardless of capModifier.
        val axisStartPos = context.dpToPx(16)
        val axisEndPos = sliderLength() - context.dpToPx(16)
        val axisLinePos = sliderThickness() / 2f

        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = axisWidth
        paint.color = axisColor

        when {
            verticalOrientation -> {
                canvas.drawLine(axisLinePos, axisStartPos, axisLinePos, axisEndPos, paint)
            }
            else -> {
                canvas.drawLine(axisStartPos, axisLinePos, axisEndPos, axisLinePos, paint)
            }
        }
    }

    private fun drawTickMarks(canvas: Canvas) {
        // The tick span is inset by 16dp scaled by capModifier and split into rangeMax equal
        // cells, with each tick at a cell's middle. Example: length 300px and inset 30px give a
        // span of 240; with rangeMax 12 the interval is 20, so ticks fall at 40 through 260.
        val startPosition = context.dpToPx(16) * capModifier
        val endPosition = sliderLength() - context.dpToPx(16) * capModifier


        val interval = (endPosition - startPosition) / rangeMax
        // Each mark covers the middle half of the slider thickness.
        val markStartPosition = (sliderThickness() / 2f) - (sliderThickness() / 4f)
        val markEndPosition = (sliderThickness() / 2f) + (sliderThickness() / 4f)

        val longerMarks = rangeMax / tickCount

        if (shouldDrawTickMarks) {
            for (i in 0 until rangeMax step longerMarks) {
                val markPosition = startPosition + interval / 2 + interval * i
                when {
                    verticalOrientation -> {
                        // Marks reuse the stroke style, axis color and axisWidth that drawAxis
                        // left on the shared paint.
                        canvas.drawLine(markStartPosition, markPosition, markEndPosition, markPosition, paint)
                    }
                    else -> {
                        canvas.drawLine(markPosition, markStartPosition, markPosition, markEndPosition, paint)
                    }
                }
            }
        }

        // Positions are rebuilt only when the list is empty, which happens on the first draw or
        // after setValue or setTextValuesAndListener.
        if (tickPositions.isEmpty()) {
            for (i in 0 until rangeMax) {
                when {
                    verticalOrientation -> {
                        tickPositions.add(endPosition - interval / 2 - interval * i)
                    }
                    else -> {
                        tickPositions.add(startPosition + interval / 2 + interval * i)
                    }
                }
            }
            // Applies a value from setValue now that its tick position exists.
            if (resumeFlag) {
                resumeFlag = false
                if (hasValue) {
                    thumbX = tickPositions[currentValue]
                    reportValue()
                }
            }
        }
    }

    private fun drawThumb(canvas: Canvas) {
        // Until a value exists, the thumb sits at the middle of the slider.
        val pos = if (hasValue) thumbX else sliderLength() / 2f
        val centerLinePos = sliderThickness() / 2f
        // Example: 40px thickness with thumbScale 0.85 gives a radius of 17px.
        val radius = sliderThickness() * thumbScale / 2

        paint.style = Paint.Style.FILL
        paint.color = thumbColor

        when {
            verticalOrientation -> {
                canvas.drawCircle(centerLinePos, pos, radius, paint)
            }
            else -> {
                canvas.drawCircle(pos, centerLinePos, radius, paint)
            }
        }

        // The trim is stroked over the fill at the same radius, so half of its width falls outside
        // the filled circle.
        paint.style = Paint.Style.STROKE
        paint.color = thumbTrimColor
        paint.strokeWidth = thumbTrimWidth

        when {
            verticalOrientation -> {
                canvas.drawCircle(centerLinePos, pos, radius, paint)
            }
            else -> {
                canvas.drawCircle(pos, centerLinePos, radius, paint)
            }
        }
    }

    /**
     * These helpers map the view's width and height to thickness and length according to
     * orientation.
     */
    private fun sliderThickness(): Int = if (verticalOrientation) width else height
    private fun sliderLength(): Int = if (verticalOrientation) height else width

}
