/*
 * Lays out one BarGraph in a white Column aligned top-start, passing it seven one-letter labels,
 * seven small decimal values and DateRange.currentWeek, with an empty trailing lambda.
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
fun BarGraphSample2() {
    val listLabels = sequenceOf("S", "M", "T", "W", "T", "F", "S")
    val listDataValues = listOf(2.5f, 2.4f, 1.9f, 2.1f, 3.3f, 2.5f, 2.1f)

    Column(
        modifier = Modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every value, from 1.9f up to 3.3f, lies inside 0.4f..4f; the numbers 1f to 4f each pair
        // with an empty suffix, the flag is false and the nullable argument is null.
        BarGraph(
            sequenceOf(1f, 2f, 3f, 4f).map { Pair(it, "") },
            1f,
            listLabels,
            0.4f..4f,
            false,
            null,
            listDataValues,
            DateRange.currentWeek,
        ) {
        }
    }
}
