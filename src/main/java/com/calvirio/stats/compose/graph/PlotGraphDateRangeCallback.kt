/*
 * Private function object that accepts a DateRange and ignores it.
 */
package com.calvirio.stats.compose.graph

private object PlotGraphDateRangeCallback : (DateRange) -> Unit {
    override fun invoke(range: DateRange) {}
}
