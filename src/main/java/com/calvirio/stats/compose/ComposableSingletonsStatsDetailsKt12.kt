/*
 * Draws a BarGraph for the current week from seven fixed values, with "k"-suffixed axis labels and
 * a pre-surgery reference line at 5000.
 */
package com.calvirio.stats.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.calvirio.stats.compose.graph.BarGraph
import com.calvirio.stats.compose.graph.DateRange

internal object ComposableSingletonsStatsDetailsKt12 : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(parent: BoxScope) {
        // Label values 1 to 8 times yScale, which is 1000, give 1000 to 8000; the values 0, 399
        // and 8001 lie outside clampedRange 400 to 8000.
        BarGraph(
            yAxis = sequenceOf(1f, 2f, 4f, 6f, 8f).map(ComposableSingletonsStatsDetailsKt12KiloFormatter),
            yScale = 1 * 1000f,
            xAxis = sequenceOf("S", "M", "T", "W", "T", "F", "S"),
            clampedRange = 400f..8000f,
            showPreSurgeryLine = true,
            preSurgeryAverage = 5000f,
            statValues = listOf(0f, 399f, 8001f, 1500f, 2000f, 5500f, 7500f),
            dateRange = DateRange.currentWeek,
            dateRangeChanged = ComposableSingletonsStatsDetailsKt12DateRangeListener
        )
    }
}
