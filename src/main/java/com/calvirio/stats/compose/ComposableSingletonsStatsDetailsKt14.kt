/*
 * Draws a PlotGraph for the current week from seven fixed values between 105 and 118, with
 * degree-suffixed axis labels at 35, 70, 105 and 140.
 */
package com.calvirio.stats.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.calvirio.stats.compose.graph.DateRange
import com.calvirio.stats.compose.graph.PlotGraph

internal object ComposableSingletonsStatsDetailsKt14 : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(parent: BoxScope) {
        // The bare false and null fill the fifth and sixth parameters, which Kotlin accepts after
        // named arguments only because each sits in its declared position.
        PlotGraph(
            yAxis = sequenceOf(35f, 70f, 105f, 140f).map(ComposableSingletonsStatsDetailsKt14DegreeFormatter),
            yScale = 1f,
            xAxis = sequenceOf("S", "M", "T", "W", "T", "F", "S"),
            clampedRange = 14f..140f,
            false,
            null,
            statValues = listOf(115f, 110f, 105f, 107f, 109f, 109f, 118f),
            dateRange = DateRange.currentWeek,
            dateRangeChanged = ComposableSingletonsStatsDetailsKt14DateRangeListener
        )
    }
}
