package com.calvirio.stats.compose.graph

import com.calvirio.utils.substituteWhen

/**
 * GraphContext provides row y axis id and label(i.e. a number and its string representation), sequence of x axis labels,
 * plus useful functions for transformation of those values.
 * yAxis must be sorted in ascending order
 */
class GraphContext(
    val yAxis: Sequence<Pair<Float, String>>,
    private val yScale: Float,
    private val clampedRange: ClosedFloatingPointRange<Float>,
    val xAxis: Sequence<String>) {

    /**
     * Bands between consecutive scaled y values, starting at 0. For example, values 10 and 20 with
     * yScale 1 give 0..10 and 10..20.
     */
    private val ySteps = sequenceOf(0f).plus(yAxis.map { (value, _) -> value * yScale })
        .windowed(2).map { (min, max) -> min..max }.toList()

    fun Float.clampToBottom(): Float {
        return substituteWhen(clampedRange.start) { it > 0f && it < clampedRange.start }
    }

    /**
     * Each band adds its filled fraction, and the sum is averaged over the bands. With the bands
     * above, 15 gives (1 + 0.5) / 2 = 0.75. An empty yAxis gives NaN.
     */
    fun Float.toGraphWeight(): Float {
        val coerced = this.coerceAtMost(clampedRange.endInclusive)
        return ySteps.map { range ->
            when {
                coerced >= range.endInclusive -> 1f
                coerced in range -> (coerced - range.start) / (range.endInclusive - range.start)
                else -> 0f
            }
        }.sum() / ySteps.size
    }
}
