/*
 * Shows one PlotGraph on a white column aligned to the top start, for the current week. It passes
 * seven values, one per day letter, with a null in the middle. Axis labels come from
 * DegreeFormatter and date range changes go to IgnoreDateRange, so nothing reacts when the range
 * changes.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object PlotGraphSample2 {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The null sits fourth, under the "W" label; the other six values lie between 105 and
            // 118.
            val values = listOf(115f, 110f, 105f, null, 109f, 109f, 118f)


            // The tick values 35, 70, 105 and 140 all fall within the 14f..140f range passed after
            // them.
            PlotGraph(
                sequenceOf(35f, 70f, 105f, 140f).map(DegreeFormatter),
                1f,
                sequenceOf("S", "M", "T", "W", "T", "F", "S"),
                14f..140f,
                false,
                null,
                values,
                DateRange.currentWeek,
                dateRangeChanged = IgnoreDateRange
            )
        }
    }

}
