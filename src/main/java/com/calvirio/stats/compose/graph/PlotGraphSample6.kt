/*
 * Composable sample that draws PlotGraph on a white Column for the current week, with degree ticks
 * and no pre-surgery line or average, holding two recorded values on neighbouring days.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun PlotGraphSample6() {
    Column(Modifier.background(Color.White)) {
        // Indices 3 and 4, the "W" and second "T" labels, hold 115 and 125. Both values fall
        // inside clampedRange 14..140, and the empty lambda ignores range changes.
        PlotGraph(
            yAxis = sequenceOf(35f, 70f, 105f, 140f).map { it to "°" },
            yScale = 1f,
            xAxis = sequenceOf("S", "M", "T", "W", "T", "F", "S"),
            clampedRange = 14f..140f,
            showPreSurgeryLine = false,
            preSurgeryAverage = null,
            statValues = listOf(null, null, null, 115f, 125f, null, null),
            dateRange = DateRange.currentWeek,
            dateRangeChanged = {}
        )
    }
}
