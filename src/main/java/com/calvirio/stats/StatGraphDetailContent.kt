/*
 * Renders the stat detail screen in Compose. The fragment's details choose a bar or plot graph and
 * its axes, and the fragment's graph source supplies the data. Picking a new date range stores it
 * in composition state and asks the fragment to reload.
 */
package com.calvirio.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState

import com.google.accompanist.appcompattheme.AppCompatTheme
import com.calvirio.stats.compose.StatsDetails
import com.calvirio.stats.compose.graph.DateRange
import com.calvirio.utils.DateHelper

class StatGraphDetailContent(private val fragment: StatGraphDetailFragment) {

    @Composable
    operator fun invoke() {
        val details = fragment.details
        AppCompatTheme {
            // Remembered so the selected range survives recomposition; it starts at the current
            // week.
            val dateRange = remember { mutableStateOf(DateRange.currentWeek) }
            // Null until graphSource first emits, so the graph first receives null data.
            val statData = fragment.graphSource.observeAsState()
            StatsDetails(details.title, details.subTitle, { fragment.dismiss() }) {
                (when (details.type) {
                    GraphDetails.Type.BAR -> barGraphContent
                    GraphDetails.Type.PLOT -> plotGraphContent
                })(details.yAxisValues.asSequence().map {
                    Pair(
                        it,
                        details.yAxisUnit
                    )
                }, details.yScale, (0..6).asSequence().map(DateHelper::abbrDayOfWeek),
                    details.yStart..details.yEnd, details.isInPostSurgery,
                    details.preSurgeryValue?.toFloat(), statData.value?.map {
                        it.dataValue?.toFloat()
                    }, dateRange.value
                ) {
                    // Stores the new range so the graph gets it on the next composition, then
                    // hands it to the fragment through updateGraph.
                    dateRange.value = it
                    fragment.updateGraph(it)
                }
            }
        }
    }
}
