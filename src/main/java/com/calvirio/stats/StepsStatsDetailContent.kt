/*
 * Renders the steps detail screen in Compose as a themed StatsDetails page holding a bar graph of
 * step counts. Step data comes from the process's sign-in check and passes through
 * HealthStateLiveDataMapper into a LiveData that is observed as state. Stats from the fragment's
 * view model decide whether the pre-surgery line is shown and give its average. Picking a new
 * range in the graph updates the remembered selection and asks the fragment to reload data for
 * that span.
 */
package com.calvirio.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.google.accompanist.appcompattheme.AppCompatTheme
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.login.GoogleSignInState
import com.calvirio.network.stats.DataType
import com.calvirio.network.stats.PeriodType
import com.calvirio.stats.compose.StatsDetails
import com.calvirio.stats.compose.graph.BarGraph
import com.calvirio.stats.compose.graph.DateRange
import com.calvirio.stats.compose.isInPostSurgery
import com.calvirio.utils.DateHelper
import com.calvirio.utils.asCalendar

class StepsStatsDetailContent(
    private val fragment: StepsStatsDetailFragment
) {

    @Composable
    operator fun invoke() {

        // Falls back to an empty LiveData when there is no ZimmerActivity or sign-in failed
        val stateLiveData: LiveData<LinkedHashMap<Long, Int>> =
            (fragment.activity as? ZimmerActivity)
                ?.let {
                    // The sign-in flow is skipped after a failed sign-in. switchMap swaps in the
                    // mapper's LiveData each time the verified state changes.
                    fragment.statsFragmentProcess
                        .takeUnless { it.googleSignInState == GoogleSignInState.SignInError }
                        ?.let { stepsFragmentProcess ->
                            stepsFragmentProcess.verifySignedIn(it).switchMap(
                                HealthStateLiveDataMapper(stepsFragmentProcess, it, fragment)::apply
                            )
                        }
                } ?: MutableLiveData()

        AppCompatTheme {
            // remember keeps the selection across recompositions. It starts at the current week,
            // the same range the mapper loads on sign-in.
            val selectedRange = remember { mutableStateOf(DateRange.currentWeek) }

            // This is null until the first emission, and then statValues is null too.
            // LinkedHashMap keeps insertion order, so the bars follow the order in which the map
            // was filled.
            val stepsDataMap by stateLiveData.observeAsState()
            val statsData by fragment.healthDataViewModel.healthStats.observeAsState()


            StatsDetails(
                title = stringResource(id = R.string.stats_steps),
                onBack = { fragment.dismiss() }
            ) {
                val yAxisLabels = sequenceOf(2f, 4f, 6f, 8f, 10f).map { it to "k" }
                // Indices 0 through 6 give seven day labels, one for each bar of a week.
                val xAxisLabels = (0..6).asSequence().map(DateHelper::abbrDayOfWeek)

                // The pre-surgery line shows only when stats are present and report post-surgery.
                // A missing stats object counts as false.
                BarGraph(
                    yAxis = yAxisLabels,
                    yScale = 1000f,
                    xAxis = xAxisLabels,
                    clampedRange = 800f..10000f,
                    showPreSurgeryLine = statsData?.isInPostSurgery() == true,
                    preSurgeryAverage = run {
                        // Any null link in this chain leaves the pre-surgery average null.
                        val preSurgery = statsData?.detailForPeriod(
                            PeriodType.PRE_SURGERY,
                            DataType.STEPS
                        )

                        preSurgery?.dataValue?.toFloat()
                    },

                    statValues = stepsDataMap?.values?.map { it.toFloat() },
                    dateRange = selectedRange.value
                ) {
                    // The selection is set first, so the graph recomposes with the new range. The
                    // fragment is then asked to load data from the range's start to its end.
                    selectedRange.value = it
                    fragment.updateGraph(
                        from = it.start.asCalendar(),
                        to = it.end.asCalendar()
                    )
                }
            }
        }
    }
}
