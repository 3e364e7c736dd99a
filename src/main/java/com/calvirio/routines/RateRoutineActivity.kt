/*
 * Screen where the user rates a finished routine on a five-step difficulty slider and then submits
 * that rating with the exercises stored locally. The slider callback records the chosen label. The
 * submit button checks the network, then requires a selection, and only then calls submitRoutine.
 * submitRoutine turns the label into a fixed rating keyword and builds one record per completed
 * exercise. It then posts everything and watches the result, which either opens the completion
 * screen or shows an error dialog.
 */
package com.calvirio.routines

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.Resource
import com.calvirio.network.calendar.RoutineApi
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.widgets.SlideToSelect

class RateRoutineActivity : ZimmerActivity(), View.OnClickListener {

    /**
     * Holds the localized slider label, not the API keyword, and stays null until the slider
     * reports a value.
     */
    private var selectedValue: String? = null
    private var eventDate = ""
    /**
     * Used to look up completed exercises, sent in the payload and passed on to the next screen.
     */
    private var tickSignature = ""
    private var workoutId = ""
    private var localDatabase: ExerciseLocalDatabase? = null

    override val viewResID: Int? = R.layout.activity_rate_routine
    override val viewType: ZimmerActivity.ViewType = ZimmerActivity.ViewType.CURVED_HEADER

    override fun onInitialize() {

        // Missing extras become empty strings and are posted unchanged.
        eventDate = intent.getStringExtra("eventDate").orEmpty()
        tickSignature = intent.getStringExtra("tickSignature").orEmpty()
        workoutId = intent.getStringExtra("workoutId").orEmpty()
        val routineName = intent.getStringExtra("routineName")
        localDatabase = ExerciseLocalDatabase(this)

        findViewById<TextView>(R.id.txtRoutineHeading)?.apply {
            text = routineName
        }

        findViewById<Button>(R.id.rateRoutineSubmitBT)?.apply {
            setOnClickListener {
                // The network check comes first, so a user who is offline sees the internet dialog
                // even when nothing is selected.
                if (!Global.isNetworkConnected(this@RateRoutineActivity)) {
                    DialogHelper.internetCheckDialog(this@RateRoutineActivity)
                } else if (selectedValue == null) {
                    DialogHelper.alertDialog(
                        this@RateRoutineActivity,
                        R.string.routine_rate_your,
                        R.string.gen_okay,
                        R.string.routine_rate_slide,
                        R.drawable.ic_icon_alert_exclamation
                    )
                } else {
                    submitRoutine()
                }
            }
        }
        setSeekBarListener()
    }

    override fun onClick(v: View) {
    }

    override fun onResume() {
        super.onResume()
        setHasBackIcon(true)
        setToolbarTitleString(R.string.routine_rate)
    }

    override fun onBackPressed() {
        finish()
    }

    private fun setSeekBarListener() {

        // The order runs from easiest to hardest and sets the slider positions, and submitRoutine
        // matches against these same strings.
        val seekbarVal = ArrayList<String>().apply {
            add(getString(R.string.routine_too_easy))
            add(getString(R.string.routine_easy))
            add(getString(R.string.routine_right))
            add(getString(R.string.routine_hard))
            add(getString(R.string.routine_too_hard))
        }

        findViewById<SlideToSelect>(R.id.selectionSlider)?.apply {
            setTextValuesAndListener(valuesToSelect = seekbarVal) { value ->
                this@RateRoutineActivity.findViewById<TextView>(R.id.valueDisplay)?.text = value
                selectedValue = value
            }
        }
    }

    private fun submitRoutine() {
        // Touch stays disabled until the request ends in Success or Error.
        enableTouch(false)
        var feedbackRate = ""
        // An unmatched selection leaves feedbackRate empty, and it is still posted.
        when (selectedValue) {
            // Matching uses the current localized strings, so, for example, the easy label is sent
            // as "LovedIt".
            getString(R.string.routine_too_easy) -> feedbackRate = "TooLight"
            getString(R.string.routine_easy) -> feedbackRate = "LovedIt"
            getString(R.string.routine_right) -> feedbackRate = "JustRight"
            getString(R.string.routine_hard) -> feedbackRate = "HatedIt"
            getString(R.string.routine_too_hard) -> feedbackRate = "TooHeavy"
        }

        // A missing database or no matching rows gives an empty exercise list, and the routine is
        // still posted.
        val completedExercises = localDatabase?.getCompletedExercise(tickSignature)
        val candidates = ArrayList<RoutineApi.ExerciseRecord>().apply {
            for (i in completedExercises?.indices ?: emptyList<Int>()) {
                val exercise = completedExercises?.get(i)
                var completedReps = "0"
                var totalReps = "0"
                // A "-1" marker sends zero for both counts: reps "12" with completedReps "-1"
                // gives ("0","0"), while completedReps "8" gives ("8","12").
                if (TextUtils.equals(exercise?.completedReps, "-1")) {
                    completedReps = "0"
                    totalReps = "0"
                } else {
                    completedReps = exercise?.completedReps ?: "0"
                    totalReps = exercise?.reps ?: "0"
                }
                add(
                    RoutineApi.ExerciseRecord(
                        exercise?.id.orEmpty(),
                        exercise?.contentId.orEmpty(),
                        exercise?.exercise.orEmpty(),
                        completedReps,
                        totalReps
                    )
                )
            }
        }

        // The observer is tied to this activity's lifecycle, so results that arrive after it is
        // destroyed are not delivered.
        RoutineApi.postRoutineComplete(
            RoutineApi.Routine(
                feedbackRate,
                eventDate,
                tickSignature,
                workoutId,
                candidates
            )
        ).observe(this) { result ->
            when (result) {
                is Resource.Loading -> enableTouch(false)
                is Resource.Success -> {
                    enableTouch(true)
                    // Passes on the displayed label rather than the API keyword, together with the
                    // tickSignature.
                    val intent = Intent(this, RoutinesCompletedActivity::class.java)
                    intent.putExtra("seekBarFeedback", selectedValue)
                    intent.putExtra("tickSignature", tickSignature)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()
                }
                is Resource.Error -> {
                    enableTouch(true)
                    // A 401 status shows the timeout dialog and any other status shows the system
                    // issue dialog, and in both cases touch is enabled again so the user can
                    // retry.
                    if (result.error.statusCode == 401) {
                        DialogHelper.timeOutDialog(this)
                    } else {
                        DialogHelper.systemIssueDialog(this)
                    }
                }
                else -> {}
            }
        }

    }
}
