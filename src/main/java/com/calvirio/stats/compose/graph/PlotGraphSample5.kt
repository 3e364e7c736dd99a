/*
 * Composable sample that draws PlotGraph on a white Column for the current week, with degree
 * ticks, no pre-surgery line or average, and exactly one recorded value.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun PlotGraphSample5() {
    Column(Modifier.background(Color.White)) {
        // The y ticks step by 35 from 35 to 140, each paired with "°". The seven statValues line
        // up with the seven day labels, and only index 3 (the "W" slot) holds 115. The empty
        // lambda drops any date-range change.
        PlotGraph(
            yAxis = sequenceOf(35f, 70f, 105f, 140f).map { it to "°" },
            yScale = 1f,
            xAxis = sequenceOf("S", "M", "T", "W", "T", "F", "S"),
            clampedRange = 14f..140f,
            showPreSurgeryLine = false,
            preSurgeryAverage = null,
            statValues = listOf(null, null, null, 115f, null, null, null),
            dateRange = DateRange.currentWeek,
            dateRangeChanged = {}
        )
    }
}
