/*
 * Draws a week of daily statistics as a row of seven rounded vertical bars inside a shared graph
 * frame, with a spinner while the values are still null. The frame receives axis data through a
 * GraphContext, which also scales each value into a bar height. The frame's arrow callbacks ask
 * the caller for the previous or next week and clear the tapped bar. Tapping a bar that has a
 * value highlights it, and that selected index goes back to the frame. The previews at the end
 * render sample data for several statistics and for the loading state.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.calvirio.R
import com.calvirio.widgets.compose.muteClickable

@Composable
fun BarGraph(
    yAxis: Sequence<Pair<Float, String>>,
    yScale: Float,
    xAxis: Sequence<String>,
    clampedRange: ClosedFloatingPointRange<Float>,
    showPreSurgeryLine: Boolean,
    preSurgeryAverage: Float?,
    statValues: List<Float?>?,
    dateRange: DateRange,
    dateRangeChanged: (DateRange) -> Unit
) {
    // Index of the tapped bar within valuesPerDay, or null when no bar is selected; remember keeps
    // it across recompositions.
    var selectedDay by remember {
        mutableStateOf<Int?>(null)
    }

    // Pad with nulls (or truncate) so there is always exactly one slot per weekday
    val valuesPerDay: List<Float?>? = statValues?.let { statValues ->
        statValues.asSequence()
            .plus(Array<Float?>(7 - statValues.size.coerceAtMost(7)) { null })
            .take(7)
            .toList()
    }

    // Rebuilt on every recomposition from the current axis parameters, so the frame and the bar
    // heights always use the same scale.
    val graphContext = GraphContext(yAxis, yScale, clampedRange, xAxis)

    // Both arrow handlers clear selectedDay after changing the week, because the index would
    // otherwise highlight the same weekday slot in the new week.
    GraphTemplate(
        graphContext = graphContext,
        dateRange = dateRange,
        selectedDay = selectedDay,
        valuesPerDay = valuesPerDay,
        showPreSurgeryLine = showPreSurgeryLine,
        preSurgeryAverage = preSurgeryAverage,
        leftArrowClick = {
            dateRangeChanged(dateRange.previousWeek())
            selectedDay = null
        },
        rightArrowClick = {
            dateRangeChanged(dateRange.nextWeek())
            selectedDay = null
        }
    ) {
        // A null list means the data is still loading, as in LoadingCadenceGraphPreview; an empty
        // list still draws seven empty slots.
        when (valuesPerDay) {
            null -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center)
            )
            else -> {
                // matchParentSize fills the frame's content box, and bottom alignment makes each
                // bar rise from the baseline.
                Row(
                    modifier = Modifier.matchParentSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    // For example, five input values plus two padded nulls give seven slots, and
                    // the last two slots draw nothing.
                    valuesPerDay.forEachIndexed { index, value ->
                        val selected = index == selectedDay
                        // Only the slot whose index equals selectedDay gets teal_light; every
                        // other slot, and every slot when nothing is selected, is blue.
                        val color = colorResource(
                            when {
                                selectedDay == null || !selected -> R.color.blue
                                else -> R.color.teal_light
                            }
                        )
                        // Each slot takes one seventh of the row whether or not it has a value, so
                        // bars stay under their weekday labels; only slots with a value can be
                        // tapped.
                        Canvas(
                            modifier = if (value != null) {
                                Modifier.muteClickable {
                                        selectedDay = index
                                    }
                                    .weight(1f / 7f)
                                    .fillMaxHeight()
                            } else {
                                Modifier.weight(1f / 7f)
                                    .fillMaxHeight()
                            },
                            onDraw = {
                                value?.let { value ->
                                    val clampedValue = with(graphContext) { value.clampToBottom() }
                                    // The value is first clamped by the context, then converted to
                                    // a fraction of the canvas height.
                                    val graphHeight = with(graphContext) { clampedValue.toGraphWeight() }
                                    // The bar is 10dp wide and centred, with its left edge at half
                                    // the width minus 5dp; it is anchored at the bottom, so with a
                                    // 200px canvas and a weight of 0.25 its top is at 150px and
                                    // its height is 50px.
                                    drawRoundRect(
                                        color = color,
                                        topLeft = Offset(
                                            size.width / 2 - 5.dp.toPx(),
                                            size.height * (1 - graphHeight)
                                        ),
                                        size = Size(
                                            10.dp.toPx(),
                                            size.height * graphHeight
                                        ),
                                        cornerRadius = CornerRadius(
                                            20.dp.toPx(),
                                            20.dp.toPx()
                                        )
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Steps sample with a 0 to 11,000 daily axis and seven raw step counts.
 */
@Preview
@Composable
fun StepsGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        BarGraph(
            yAxis = dailyYAxis(minSteps = 0, maxSteps = 11_000),
            xAxis = dailyXAxis(),
            yScale = 1500f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 0.76f,
            clampedRange = 0.33f..1.0f,
            statValues = listOf(5124, 3524, 5347, 10000, 7632, 1346, 8987).map { it.toFloat() },
            dateRange = DateRange.lastWeek(),
            dateRangeChanged = {}
        )
    }
}

/**
 * Distance sample that converts the daily axis with imperialYAxis and uses a clamped range of 160
 * to 640.
 */
@Preview
@Composable
fun DistanceGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        BarGraph(
            yAxis = dailyYAxis(minSteps = 0, maxSteps = 11_000).imperialYAxis(),
            xAxis = dailyXAxis(),
            yScale = 1500f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 474.0f,
            clampedRange = 160f..640f,
            statValues = listOf(640, 474, 765, 160, 210, 511, 174).map { it.toFloat() },
            dateRange = DateRange.lastWeek(),
            dateRangeChanged = {}
        )
    }
}

/**
 * Stride-length sample on a 4 to 30 axis converted to imperial units, with fractional daily
 * values.
 */
@Preview
@Composable
fun StrideLengthGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        BarGraph(
            yAxis = dailyYAxis(minSteps = 4, maxSteps = 30).imperialYAxis(),
            xAxis = dailyXAxis(),
            yScale = 4f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 0.7f,
            clampedRange = 10f..25f,
            statValues = listOf(0.8f, 0.5f, 0.6f, 0.9f, 0.7f, 0.4f, 1.0f).map { it },
            dateRange = DateRange.lastWeek(),
            dateRangeChanged = {}
        )
    }
}

/**
 * Cadence sample on cadenceAxis with a 20 to 80 clamped range.
 */
@Preview
@Composable
fun CadenceGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        BarGraph(
            yAxis = cadenceAxis(),
            xAxis = dailyXAxis(),
            yScale = 40f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 79.0f,
            clampedRange = 20f..80f,
            statValues = listOf(60f, 75f, 40f, 79f, 81f, 22f, 71f).map { it },
            dateRange = DateRange.lastWeek(),
            dateRangeChanged = {}
        )
    }
}

/**
 * Passing null statValues shows the loading spinner instead of bars.
 */
@Preview
@Composable
fun LoadingCadenceGraphPreview() {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = colorResource(id = R.color.app_color),
            background = Color.White
        )
    ) {
        BarGraph(
            yAxis = cadenceAxis(),
            xAxis = dailyXAxis(),
            yScale = 40f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 79.0f,
            clampedRange = 20f..80f,
            statValues = null,
            dateRange = DateRange.lastWeek(),
            dateRangeChanged = {}
        )
    }
}
