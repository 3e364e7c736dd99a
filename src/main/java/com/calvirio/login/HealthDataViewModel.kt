/*
 * Reads daily step counts from Google Fit history, uploads them, and then exposes the server's
 * statistics, all gated by health permission and Google sign-in. verifyGoogleAccount merges the
 * HealthPermission and GoogleSignInProcess streams into one HealthDataState stream, and a granted
 * permission is what starts the sign-in check. postHealthDataUpdate reads steps up to
 * DateHelper.YESTERDAY_END through getStepCountFromFit, posts them with SummaryDataApi, and moves
 * healthUpdateState to Updated. That shared state drives healthStats, and it stops changing once
 * Updated is reached.
 */
package com.calvirio.login

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.calvirio.ZimmerActivity
import com.calvirio.network.Resource
import com.calvirio.network.asSuccess
import com.calvirio.network.stats.StatisticDetailResponse
import com.calvirio.network.stats.LastDateApi
import com.calvirio.network.stats.StatisticDetailsApi
import com.calvirio.network.stats.SummaryDataApi
import com.calvirio.utils.DateHelper
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 400
const val ONE_DAY_IN_MILLIS = DateHelper.DAY_IN_MILLI

class HealthDataViewModel() : ViewModel() {

    private val healthPermission = HealthPermission()
    private val googleSignInProcess = GoogleSignInProcess()

    private val healthUpdateStateLiveData =
        MutableLiveData<HealthUpdateState>(HealthUpdateState.Uninitialized)

    // Once Updated is reached, further state changes are ignored
    private var healthUpdateState: HealthUpdateState
        get() = healthUpdateStateLiveData.value ?: HealthUpdateState.Uninitialized
        set(value) {
            // Returning null skips the write, so a repeated Updated is not re-emitted and
            // healthStats' switchMap runs its fetch only once.
            val currentValue = if (healthUpdateStateLiveData.value == HealthUpdateState.Updated)
                null else value
            currentValue?.also { healthUpdateStateLiveData.value = it }
        }

    val healthStats: LiveData<StatisticDetailResponse?> =
        healthUpdateStateLiveData.switchMap {
            // For any state but Updated the switchMap gets a null source, so healthStats emits
            // nothing until the first Updated; each emitted Resource then passes through
            // asSuccess.
            if (it is HealthUpdateState.Updated) StatisticDetailsApi.statisticDetails() else null
        }.map { resource -> resource.asSuccess() }

    fun onGoogleSignInResult(activity: Activity?, result: Int) =
        googleSignInProcess.onGoogleSignInResult(activity, result)

    fun requestGoogleLogin(activity: Activity) = googleSignInProcess.requestGoogleLogin(activity)

    fun getGoogleSignInState(): GoogleSignInState?  = googleSignInProcess.googleSignInState.value


    fun requestPermission(activity: ZimmerActivity) = healthPermission.requestPermissions(activity)

    fun verifyGoogleAccount(activity: Activity): LiveData<HealthDataState> {
        // A new mediator is made on each call, and it only follows its sources while it is
        // observed, so the caller must observe the returned LiveData for any state to arrive.
        val liveData = MediatorLiveData<HealthDataState>()
        liveData.addSource(healthPermission.permissionsLiveData) {
            when (it) {
                HealthPermissionState.Request -> {
                    liveData.value = HealthDataState.RequiresPermission
                }
                // Granted publishes nothing itself: it starts the sign-in check, whose outcome
                // arrives through the googleSignInState source below.
                HealthPermissionState.Granted -> googleSignInProcess.updateGoogleSignInState(activity)
                HealthPermissionState.Requesting -> Unit
                HealthPermissionState.PermanentlyDenied,
                HealthPermissionState.Denied -> {
                    liveData.value = HealthDataState.PermissionFailure
                }
            }
        }
        liveData.addSource(googleSignInProcess.googleSignInState) {
            val healthDataState: HealthDataState = when (it) {
                is GoogleSignInState.RequiresSignIn -> {
                    HealthDataState.RequiresSignIn
                }
                is GoogleSignInState.SignInError -> {
                    HealthDataState.SignInFailure
                }
                is GoogleSignInState.SignedIn -> HealthDataState.SignedIn
            }
            liveData.value = healthDataState
        }
        // The fetch starts only after both sources are attached; its result drives the permission
        // branch above.
        healthPermission.fetchHealthPermissionState(activity)
        return liveData
    }

    fun getStepCountFromFit(
        context: Context,
        startDate: Date,
        endDate: Date
    ): LiveData<LinkedHashMap<Long, Int>> {
        healthUpdateState = HealthUpdateState.Initializing
        val healthStepsLiveData = MutableLiveData<LinkedHashMap<Long, Int>>()

        val datasource = DataSource.Builder()
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_DERIVED)
            .setStreamName("estimated_steps")
            .setAppPackageName("com.google.android.gms")
            .build()

        var intervalStart = startDate.time
        var intervalEnd = startDate.time + ONE_DAY_IN_MILLIS - 1

        // Ensure that a value is available for every day between startDate and endDate even if
        // there is no step data is available for that day
        val dateValueMap: LinkedHashMap<Long, Int> = linkedMapOf()
        // Keys are startDate plus whole calendar days, so they keep startDate's time of day;
        // aggregateBucket records only buckets whose start time equals one of these keys.
        val cal = Calendar.getInstance().apply {
            time = startDate
        }
        // Inclusive of endDate: for startDate at midnight of day 1 and endDate at the last
        // millisecond of day 3, keys for days 1, 2 and 3 are created, each with 0.
        while (!cal.time.after(endDate)) {
            val day = cal.time.time
            dateValueMap[day] = 0
            cal.add(Calendar.DATE, 1)
        }

        // Create a list of requests -- one per day
        val requests = mutableListOf<DataReadRequest>()
        // A request is added only while the whole day starting at intervalStart ends on or before
        // endDate; the example above gives three requests, and a range shorter than
        // ONE_DAY_IN_MILLIS gives none.
        while (intervalEnd <= endDate.time) {
            val readRequest = DataReadRequest.Builder()
                .aggregate(datasource)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(intervalStart, endDate.time, TimeUnit.MILLISECONDS)
                .build()
            requests.add(readRequest)
            val calendar = Calendar.getInstance().apply { setTime(Date(intervalStart)) }
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            intervalStart = calendar.getTimeInMillis()
            intervalEnd = intervalStart + ONE_DAY_IN_MILLIS - 1
        }

        val historyClient = Fitness.getHistoryClient(
            context,
            GoogleSignInProcess.getGoogleAccount(context)
        )

        // Counts finished reads, successful or failed, because the complete listener fires in both
        // cases; Task listeners added without an executor run on the main thread, so this counter
        // and setValue are not touched concurrently.
        var completeResult: Int = 0
        requests.forEach { dataReadRequest ->
            historyClient
                .readData(dataReadRequest)
                .addOnSuccessListener { dataReadResult ->
                    addResultToMap(dataReadResult, dateValueMap)
                }
                .addOnCompleteListener {
                    // The map is published once, after the last read finishes; failed reads add
                    // nothing to it. With no requests this never runs and the LiveData stays
                    // empty, which postHealthDataUpdate's threshold check prevents.
                    completeResult++
                    if (completeResult == requests.size) {
                        healthUpdateState = HealthUpdateState.Initialized
                        healthStepsLiveData.value = dateValueMap
                    }
                }
        }
        return healthStepsLiveData
    }

    /**
     * The date of the last uploaded stats; postHealthDataUpdate uploads the steps since then.
     */
    fun getHealthDataUpdate(): LiveData<Resource<Date>> = LastDateApi.lastDate()

    fun postHealthDataUpdate(activity: Activity, lifecycleOwner: LifecycleOwner, startDate: Date) {
        // Example: a startDate exactly ONE_DAY_IN_MILLIS - 1 before YESTERDAY_END gives a timeDiff
        // equal to the threshold, so one day is read; the threshold also guarantees at least one
        // request in getStepCountFromFit.
        val timeDiff = DateHelper.YESTERDAY_END.time - startDate.time
        // If no whole day fits between startDate and the end of yesterday, there is nothing to
        // upload. The state goes straight to Updated, which triggers the statistics fetch.
        if (timeDiff >= ONE_DAY_IN_MILLIS - 1) {
            // Reacts to the single emission made after all reads complete; each call starts a
            // fresh read and a fresh observer.
            getStepCountFromFit(activity, startDate, DateHelper.YESTERDAY_END)
                .observe(lifecycleOwner) { stepsResultMap ->
                    healthUpdateState = HealthUpdateState.Posting
                    // Updated is set only from postSummaryData's callback, and that transition
                    // triggers the healthStats fetch.
                    SummaryDataApi.postSummaryData(stepsResultMap) {
                        healthUpdateState = HealthUpdateState.Updated
                    }
                }
        } else healthUpdateState = HealthUpdateState.Updated
    }

    private fun addResultToMap(
        dataReadResult: DataReadResponse,
        stepDateValueMap: LinkedHashMap<Long, Int>
    ) {
        // Bucketed reads answer in buckets, so dataSets are read only when the response has no
        // buckets at all.
        if (dataReadResult.buckets.size > 0) {
            for (bucket in dataReadResult.buckets) {
                aggregateBucket(bucket, stepDateValueMap)
            }
        } else if (dataReadResult.dataSets.size > 0) {
            for (dataSet in dataReadResult.dataSets) {
                aggregateDataSet(dataSet, stepDateValueMap)
            }
        }
    }

    private fun aggregateDataSet(dataSet: DataSet, datesArray: LinkedHashMap<Long, Int>) {
        // Unlike aggregateBucket, this writes without checking for a pre-filled key, so a start
        // time off the day grid adds a new entry at the end of the map.
        for (dataPoint in dataSet.dataPoints) {
            // get start date from dataPoint
            val start =
                dataPoint.getStartTime(TimeUnit.MILLISECONDS)
            for (field in dataPoint.dataType.fields) {
                val stepCount = dataPoint.getValue(field).asInt()
                datesArray[start] = stepCount
            }
        }
    }

    private fun aggregateBucket(bucket: Bucket, datesArray: LinkedHashMap<Long, Int>) {
        val bucketStartTime =
            bucket.getStartTime(TimeUnit.MILLISECONDS)
        // Buckets whose start is not a pre-filled day key are dropped. Values overwrite rather
        // than add, so with several data points or fields the last count remains.
        if (datesArray.containsKey(bucketStartTime)) {
            for (dataSet in bucket.dataSets) {
                for (dataPoint in dataSet.dataPoints) {
                    for (field in dataPoint.dataType.fields) {
                        val stepCount = dataPoint.getValue(field).asInt()
                        datesArray[bucketStartTime] = stepCount
                    }
                }
            }
        }
    }
}
