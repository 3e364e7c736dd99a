/*
 * Binds the survey's back, forward, progress and submit controls to the SurveyViewModel owned by
 * the parent fragment. Each change to navigationState fades the controls in or out and sets the
 * progress bar. Clicks are debounced and sent to the view model as commands.
 */
package com.calvirio.surveys

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.fragment.app.viewModels

import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.utils.setOnDebounceClickListener

class SurveyNavigationFragment : ZimmerFragment() {

    override val viewResID = R.layout.fragment_survey_navigation
    /**
     * Scoped to the parent fragment, so this fragment and the page fragments share one instance.
     */
    private val surveyViewModel by viewModels<SurveyViewModel>(::requireParentFragment)

    /**
     * Hides the soft keyboard before running the command, so the keyboard closes when the user
     * moves on.
     */
    private fun setCommandListener(view: View, command: SurveyViewModel.SurveyCommand) =
        view.setOnDebounceClickListener {

            hideVKB()
            surveyViewModel.executeCommand(command)
        }

    override fun onBindViewModel(view: View) {

        with(surveyViewModel) {

            navigationState.observe(viewLifecycleOwner) { model ->

                this@SurveyNavigationFragment.view?.run {

                    findViewById<ImageView>(R.id.surveyNavigationBack)?.fade(model.back)
                    findViewById<ImageView>(R.id.surveyNavigationForward)?.fade(model.forward)
                    findViewById<ProgressBar>(R.id.surveyNavigationProgress)?.setProgress(model.progress)
                    // The progress bar and the submit button are shown in turn: one fades in while
                    // the other fades out.
                    findViewById<ProgressBar>(R.id.surveyNavigationProgress)?.fade(!model.submit)
                    findViewById<Button>(R.id.surveyNavigationSubmit)?.fade(model.submit)
                }
            }
        }

        // Listeners are set once per bind; each button maps to one fixed command.
        this.view?.run {

            findViewById<ImageView>(R.id.surveyNavigationBack)
                ?.run { setCommandListener(this, SurveyViewModel.SurveyCommand.Backward) }
            findViewById<ImageView>(R.id.surveyNavigationForward)
                ?.run { setCommandListener(this, SurveyViewModel.SurveyCommand.Forward) }
            findViewById<Button>(R.id.surveyNavigationSubmit)
                ?.run { setCommandListener(this, SurveyViewModel.SurveyCommand.Submit) }
        }
    }
}
