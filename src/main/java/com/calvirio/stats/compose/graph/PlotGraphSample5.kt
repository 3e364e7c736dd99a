package com.calvirio.stats.compose.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun PlotGraphSample5() {
    Column(Modifier.background(Color.White)) {
        // Only index 3 (W) holds a value, 115f, inside range 14f..140f; the other six days are
        // null, one entry per horizontal label.
        PlotGraph(
            verticalLabels = sequenceOf(35f, 70f, 105f, 140f).map { it to "°" },
            verticalPadding = 1f,
            horizontalLabels = sequenceOf("S", "M", "T", "W", "T", "F", "S"),
            range = 14f..140f,
            showDate = false,
            modifier = null,
            dataSet = listOf(null, null, null, 115f, null, null, null),
            selectedDate = DateRange.currentWeek,
            onSelectedDateChange = {}
        )
    }
}
