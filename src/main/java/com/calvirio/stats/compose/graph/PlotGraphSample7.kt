/*
 * Composable sample that draws PlotGraph on a white Column for the current week, with degree ticks
 * and no pre-surgery line or average, where no day has a value.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun PlotGraphSample7() {
    Column(Modifier.background(Color.White)) {
        // All seven statValues are null, one for each day label, so this sample shows the graph
        // with axes only. The empty lambda drops any date-range change.
        PlotGraph(
            yAxis = sequenceOf(35f, 70f, 105f, 140f).map { it to "°" },
            yScale = 1f,
            xAxis = sequenceOf("S", "M", "T", "W", "T", "F", "S"),
            clampedRange = 14f..140f,
            showPreSurgeryLine = false,
            preSurgeryAverage = null,
            statValues = listOf(null, null, null, null, null, null, null),
            dateRange = DateRange.currentWeek,
            dateRangeChanged = {}
        )
    }
}
