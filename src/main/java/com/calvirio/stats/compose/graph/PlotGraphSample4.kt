/*
 * Shows the same white-column PlotGraph as the other samples, but the last of the seven values is
 * null. Labels and the change handler are written inline, like the sample with the leading null.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object PlotGraphSample4 {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The null comes last, under the closing "S", while the first value, 118, is the
            // largest.
            val items = listOf(118f, 110f, 105f, 115f, 109f, 109f, null);

            // The positional arguments must keep the order used in the other samples, since only
            // dateRangeChanged is named.
            PlotGraph(
                sequenceOf(35f, 70f, 105f, 140f).map { it to "°" },
                1f,
                sequenceOf("S", "M", "T", "W", "T", "F", "S"),
                14f..140f,
                false,
                null,
                items,
                DateRange.currentWeek,
                dateRangeChanged = {}
            )
        }
    }
}
