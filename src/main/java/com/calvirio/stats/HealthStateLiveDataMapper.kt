/*
 * Turns each health-data state into the LiveData of step counts to show, and serves as a switchMap
 * function. The sign-in and permission states start the matching request on the process and return
 * null. SignedIn first asks the fragment to load the current week, then returns the process's
 * result LiveData.
 */
package com.calvirio.stats

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.calvirio.ZimmerActivity
import com.calvirio.login.HealthDataState
import com.calvirio.stats.compose.graph.DateRange
import com.calvirio.utils.asCalendar

class HealthStateLiveDataMapper(
    private val process: StatsFragmentProcess,
    private val activity: ZimmerActivity,
    private val fragment: StepsStatsDetailFragment
) : Function<HealthDataState, LiveData<LinkedHashMap<Long, Int>>?> {

    override fun apply(healthDataState: HealthDataState): LiveData<LinkedHashMap<Long, Int>>? =
        when (healthDataState) {
            // let { null } discards the request's result, so this state supplies no data source.
            HealthDataState.RequiresSignIn -> process.googleSignIn(activity).let { null }
            HealthDataState.SignedIn -> DateRange.currentWeek.let {
                fragment.updateGraph(from = it.start.asCalendar(), to = it.end.asCalendar())
                process.resultLiveData
            }
            HealthDataState.RequiresPermission -> process.requestHealthPermission(activity).let { null }
            else -> null
        }
}
