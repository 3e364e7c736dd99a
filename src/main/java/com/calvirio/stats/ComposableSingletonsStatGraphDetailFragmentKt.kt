/*
 * Binds the bar and plot graph composables to one shared function type, so a caller can hold
 * either one and call it with the same nine arguments. Each value passes every parameter on
 * unchanged and in order, adding no logic of its own.
 */
package com.calvirio.stats

import androidx.compose.runtime.Composable
import com.calvirio.stats.compose.graph.BarGraph
import com.calvirio.stats.compose.graph.DateRange
import com.calvirio.stats.compose.graph.PlotGraph

/**
 * Content of a stat graph: axes, scale, clamped value range, date range and its change callback.
 */
private typealias GraphContent = @Composable (
    yAxis: Sequence<Pair<Float, String>>,
    yScale: Float,
    xAxis: Sequence<String>,
    clampedRange: ClosedFloatingPointRange<Float>,
    isInPostSurgery: Boolean,
    preSurgeryValue: Float?,
    tickValues: List<Float?>?,
    dateRange: DateRange,
    dateRangeChanged: (DateRange) -> Unit,
) -> Unit

/**
 * Arguments are passed by position, so the parameter order of the typealias must stay in step with
 * BarGraph's parameter order.
 */
internal val barGraphContent: GraphContent =
    { yAxis, yScale, xAxis, clampedRange, isInPostSurgery, preSurgeryValue, tickValues, dateRange, dateRangeChanged ->
        BarGraph(
            yAxis,
            yScale,
            xAxis,
            clampedRange,
            isInPostSurgery,
            preSurgeryValue,
            tickValues,
            dateRange,
            dateRangeChanged,
        )
    }

/**
 * Same positional forwarding as barGraphContent, here into PlotGraph.
 */
internal val plotGraphContent: GraphContent =
    { yAxis, yScale, xAxis, clampedRange, isInPostSurgery, preSurgeryValue, tickValues, dateRange, dateRangeChanged ->
        PlotGraph(
            yAxis,
            yScale,
            xAxis,
            clampedRange,
            isInPostSurgery,
            preSurgeryValue,
            tickValues,
            dateRange,
            dateRangeChanged,
        )
    }
