/*
 * Fetches step counts from Google Fit for the stats screen, mostly by passing sign-in, permission
 * and data calls to HealthDataViewModel. requestStatsForDates expands a calendar pair into daily
 * dates with getDates and turns them into a start/end window. It then swaps resultLiveData for the
 * view model's result. getTodaysSteps reads Fit directly.
 */
package com.calvirio.stats

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.calvirio.ZimmerActivity
import com.calvirio.login.GoogleSignInProcess
import com.calvirio.login.GoogleSignInState
import com.calvirio.login.HealthDataState
import com.calvirio.login.HealthDataViewModel
import com.calvirio.utils.AppHelper
import com.calvirio.utils.redirectLiveData

import java.util.Calendar
import java.util.Date

class StatsFragmentProcess(
    private val healthDataViewModel: HealthDataViewModel,
) {

    /**
     * Replaced as a whole by each requestStatsForDates call; only this class can set it.
     */
    var resultLiveData by redirectLiveData<LinkedHashMap<Long, Int>>()
        private set

    fun verifySignedIn(activity: Activity): LiveData<HealthDataState> =
        healthDataViewModel.verifyGoogleAccount(activity)

    fun googleSignIn(activity: Activity) {
        healthDataViewModel.requestGoogleLogin(activity)
    }

    fun requestStatsForDates(activity: Activity?, startCalendar: Calendar?, endCalendar: Calendar?) {
        // Does nothing when the activity or either calendar is null, which leaves the previous
        // result in place.
        AppHelper.ifNotNull(activity, startCalendar, endCalendar) { activityNonNull, start, end ->
            resultLiveData = getStepsCountForGraph(activityNonNull, start, end)
        }
    }

    /**
     * Requests the step counts from Google Fit for every day between the two calendars.
     */
    private fun getStepsCountForGraph(context: Context, startCal: Calendar, endCal: Calendar) =
        getDates(startCal, endCal).let {
            // getDates must return at least one date, so the start must not be after the end;
            // otherwise first() throws.
            val startMillis = it.first().time

            // the end of the request is one day past the last date so that the last day is included
            val cal = Calendar.getInstance().apply{
                time = Date(it.last().time)
                add(Calendar.DATE, 1)
            }

            // For a start of Mon 08:00 and an end of Wed 08:00, the dates are Mon, Tue and Wed at
            // 08:00, so the window runs from Mon 08:00 to Thu 08:00.
            val endMillis = cal.timeInMillis
            healthDataViewModel.getStepCountFromFit(
                context, Date(startMillis), Date(endMillis),
            )
        }

    private fun getDates(startCal: Calendar, endCal: Calendar): List<Date> {
        val arrayList = arrayListOf<Date>()
        AppHelper.ifNotNull(startCal, endCal) { sCal, eCal ->
            // every day from the start up to and including the end
            val cal = Calendar.getInstance()
            cal.time = sCal.time
            // Compares full timestamps, so an end earlier in the day than the start drops that
            // last day.
            while (!cal.after(eCal)) {
                arrayList.add(cal.time)
                cal.add(Calendar.DATE, 1)
            }
        }

        return arrayList
    }

    fun requestHealthPermission(activity: ZimmerActivity) {
        healthDataViewModel.requestPermission(activity)
    }

    fun onGoogleSignInResult(activity: Activity?, resultCode: Int) {
        healthDataViewModel.onGoogleSignInResult(activity, resultCode)
    }

    val googleSignInState: GoogleSignInState? get() = healthDataViewModel.getGoogleSignInState()

    /**
     * Reads today's total step count from Google Fit; posts 0 when no value is available.
     */
    fun getTodaysSteps(context: Context): LiveData<Int> {
        // A new LiveData per call; it gets a value only if the read succeeds and stays empty on
        // failure.
        val data = MutableLiveData<Int>()
        Fitness.getHistoryClient(context, GoogleSignInProcess.getGoogleAccount(context))
            .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
            .addOnSuccessListener { data.value = it?.dataPoints?.getOrNull(0)?.getValue(Field.FIELD_STEPS)?.asInt() ?: 0 }
        return data
    }
}
