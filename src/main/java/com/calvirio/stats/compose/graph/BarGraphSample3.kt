/*
 * Lays out one BarGraph in a white Column aligned top-start, passing it seven one-letter labels,
 * seven decimal values and DateRange.currentWeek, with an empty trailing lambda.
 */
package com.calvirio.stats.compose.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun BarGraphSample3() {
    val listLabels = sequenceOf("S", "M", "T", "W", "T", "F", "S")
    val listDataValues = listOf(4.0f, 3.8f, 2.9f, 3.1f, 5.7f, 3.9f, 3.6f)

    Column(
        modifier = Modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The range 0.4f..8f holds every value, including the 5.7f peak; the numbers 2f, 4f, 6f
        // and 8f pair with empty suffixes, again with false and a null argument.
        BarGraph(
            sequenceOf(2f, 4f, 6f, 8f).map { Pair(it, "") },
            1f,
            listLabels,
            0.4f..8f,
            false,
            null,
            listDataValues,
            DateRange.currentWeek,
        ) {
        }
    }
}
