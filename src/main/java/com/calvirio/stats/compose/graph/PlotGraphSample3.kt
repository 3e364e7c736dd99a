/*
 * Shows the same white-column PlotGraph as the other samples, but the first of the seven values is
 * null. Labels and the change handler are written inline here rather than using the named objects.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object PlotGraphSample3 {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The null comes first, under the opening "S", so the series starts with a gap.
            val items = listOf(null, 110f, 105f, 115f, 109f, 109f, 118f);


            // The inline lambda builds the same pairs DegreeFormatter would, for example 35f to
            // "°", and the empty lambda drops range changes as IgnoreDateRange does.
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
