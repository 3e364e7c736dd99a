package com.calvirio.stats.compose

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView

// Test data and a chart view used only by the @Preview functions of StatsDetails.kt.

object WidgetSizeMappingDp {
    const val SMALL = 240
    const val MEDIUM = 360
}

enum class StatsGraphType(val title: String) { BAR_GRAPH("Steps"), PLOT_GRAPH("Knee range of motion") }

object StatsGraphTestProvider {
    const val OCCUPANCY_HIGH = 0.9f

    fun random(): StatsGraphType = StatsGraphType.values().random()

    /**
     * Names the graph type in the view and makes it fill the given share of 400 pixels.
     */
    fun apply(type: StatsGraphType, occupancy: Float, view: TextView) {
        view.text = type.title
        view.minHeight = (occupancy * 400).toInt()
    }
}

object StatsGraphView {
    @Composable
    fun BarChart(context: Context, label: String, textSize: Float, showLegend: Boolean, update: (TextView) -> Unit) =
        AndroidView({ TextView(context).apply { hint = label; this.textSize = textSize } }, update = update)
}
