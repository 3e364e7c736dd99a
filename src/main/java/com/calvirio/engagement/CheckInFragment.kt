/*
 * Runs the check-in as a survey by reusing SurveyFragment's flow with extra hooks around it. It
 * sets CheckInCompleteFragment as the completion screen and links two state streams. When the
 * survey is submitted or exited, the check-in is completed. When the check-in is complete, the
 * patient is refreshed. Both view models are activity-scoped, so other fragments in the same
 * activity share this state.
 */
package com.calvirio.engagement

import android.view.View
import androidx.fragment.app.activityViewModels
import com.calvirio.login.PatientViewModel
import com.calvirio.surveys.SurveyFragment
import com.calvirio.surveys.SurveyViewModel
import com.calvirio.utils.DialogHelper

class CheckInFragment : SurveyFragment() {

    private val checkInViewModel: CheckInViewModel by activityViewModels()
    private val patientViewModel: PatientViewModel by activityViewModels()

    override fun onBindViewModel(view: View) {
        // The survey view model calls this factory when it needs the screen shown after
        // completion.
        surveyViewModel.completionFragmentFactory = { CheckInCompleteFragment() }
        // Exiting is handled the same way as submitting, so leaving the survey early still
        // completes the check-in.
        surveyViewModel.surveyState.observe(this) { state ->
            if (state is SurveyViewModel.SurveyState.Submitted ||
                state is SurveyViewModel.SurveyState.Exited
            ) {
                checkInViewModel.completeCheckIn()
            }
        }
        checkInViewModel.checkInState.observe(this) { state ->
            if (state is CheckInState.CheckInComplete) {
                // Reloads the patient so that data depending on check-in status is current.
                patientViewModel.refreshPatient()
            }
        }

        // The factory and observers are registered before the base class does its own binding.
        super.onBindViewModel(view)
    }

    /**
     * Shows a system issue dialog; its action completes the check-in and removes this fragment.
     */
    override fun onError() {
        DialogHelper.systemIssueDialog(activity) {
            checkInViewModel.completeCheckIn()
            // Hides this fragment and then removes it in a single transaction.
            val transaction = parentFragmentManager.beginTransaction()
            transaction.hide(this)
                    .remove(this)
            transaction.commit()
        }
    }
}
