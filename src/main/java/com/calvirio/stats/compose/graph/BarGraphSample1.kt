/*
 * Lays out one BarGraph in a white Column aligned top-start, passing it seven one-letter labels,
 * seven matching values and DateRange.currentWeek, with an empty trailing lambda.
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
fun BarGraphSample1() {
    val listLabels = sequenceOf("S", "M", "T", "W", "T", "F", "S")
    val listDataValues = listOf(
        0f, 399f, 8001f, 1500f, 2000f, 5500f, 7500f,
    )

    Column(
        modifier = Modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Here 0f lies below and 8001f just above the range 400f..8000f, each of 1f, 2f, 4f, 6f
        // and 8f is paired with "k", and the flag is true alongside 5000f.
        BarGraph(
            sequenceOf(1f, 2f, 4f, 6f, 8f).map { Pair(it, "k") },
            1000f,
            listLabels,
            400f..8000f,
            true,
            5000f,
            listDataValues,
            DateRange.currentWeek,
        ) {
        }
    }
}
