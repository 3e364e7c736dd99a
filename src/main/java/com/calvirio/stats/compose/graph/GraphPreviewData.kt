package com.calvirio.stats.compose.graph

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.calvirio.utils.DateHelper

// Axes and charts used only by the @Preview functions of the graph files.

fun dailyXAxis(): Sequence<String> = (0..6).asSequence().map(DateHelper::abbrDayOfWeek)

/**
 * Four evenly spaced ticks above minSteps, the last one at maxSteps.
 */
fun dailyYAxis(minSteps: Int, maxSteps: Int): Sequence<Pair<Float, String>> =
    (1..4).asSequence().map { minSteps + (maxSteps - minSteps) * it / 4f to "" }

fun cadenceAxis(): Sequence<Pair<Float, String>> = sequenceOf(20f, 40f, 60f, 80f).map { it to "" }

fun Sequence<Pair<Float, String>>.imperialYAxis(): Sequence<Pair<Float, String>> = map { (value, _) -> value to "ft" }

@Composable
fun behaviorGraph(
    summaryAverage: Float,
    yAxisValues: Sequence<Pair<Float, String>>,
    valuesPerDay: List<Float>,
    graphContent: @Composable BoxScope.() -> Unit
) = GraphTemplate(GraphContext(yAxisValues, 1f, 0f..Float.MAX_VALUE, dailyXAxis()), DateRange.currentWeek, null,
    valuesPerDay, true, summaryAverage, {}, {}, graphContent)

/**
 * Shows the value of the selected day, or nothing when that day has none.
 */
@Composable
fun BehaviorChart(dayOfValues: List<Float>, selectedDay: Int) = Text(dayOfValues.getOrNull(selectedDay)?.toString() ?: "")
