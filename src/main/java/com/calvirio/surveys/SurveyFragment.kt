/*
 * Runs one survey as a full-screen fragment. It sets up the host activity's toolbar from the
 * survey details and starts the view model for the chosen questionnaire. It also places a
 * navigation panel next to a page panel. After that, the view model drives the screen through two
 * observed streams: state changes swap page fragments in, show a completion screen, or remove this
 * fragment and resume the tabs fragment, while commands can raise the answer-required dialog. The
 * questionnaire id is published as a NewRelic attribute on bind and cleared on completion or back
 * press.
 */
package com.calvirio.surveys

import android.app.Activity
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.home.TabsFragment
import com.calvirio.engagement.CheckInHelper
import com.calvirio.utils.BackButtonPressedListener
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.HelpButtonPressedListener
import com.calvirio.utils.backwardAnimations
import com.calvirio.utils.forwardAnimations
import com.newrelic.agent.android.NewRelic

/**
 * Bundle key under which prepare stores the SurveyArguments.
 */
private const val SURVEY_ARGUMENTS = "com.calvirio.surveys.survey_arguments"

open class SurveyFragment : ZimmerFragment(), HelpButtonPressedListener,
    BackButtonPressedListener {

    override val viewResID = R.layout.fragment_survey

    /**
     * Supplies the toolbar title, icon flags, questionnaire id, date-time, tick signature and exit
     * dialog texts used throughout this class.
     */
    private val surveyDetails by SurveyArgumentsDelegate()

    protected val surveyViewModel: SurveyViewModel by viewModels()

    override fun onBindViewModel(view: View) {
        zimmerActivity {
            // Only the Submitted and Exited branches below set this flag back to false.
            it.setNoToolbarChanges(true)
            it.showToolbar(true)
            it.setToolbarTitleString(surveyDetails.titleId)
            it.setHasHelpIcon(surveyDetails.hasHelpIcon)
            it.setHasBackIcon(surveyDetails.hasBackIcon)
            it.setIncludeContentTopPadding(false)
        }

        surveyViewModel.initializeViewModel(surveyDetails.questionnaireId,
            surveyDetails.dateTime, surveyDetails.tickSignature)
        NewRelic.setAttribute("Survey.Id", surveyDetails.questionnaireId.toString())

        // Navigation lives in its own container; page and completion fragments later replace only
        // surveyFragmentPanel, so this panel stays in place.
        childFragmentManager.beginTransaction()
            .replace(R.id.surveyFragmentPanelNavigation, SurveyNavigationFragment())
            .commit()

        // Loading blocks touch until a later state restores it. Errored, Completed and Submitted
        // call enableTouch(true) directly, and Updated does so through showNextScreen.
        surveyViewModel.surveyState.observe(this) { state ->
            when (state) {
                is SurveyViewModel.SurveyState.Loading -> enableTouch(false)
                is SurveyViewModel.SurveyState.Updated -> showNextScreen()
                is SurveyViewModel.SurveyState.Errored -> {
                    enableTouch(true)
                    onError()
                }
                is SurveyViewModel.SurveyState.Completed -> {
                    removeNewRelicSurveyAttributes()
                    enableTouch(true)
                    childFragmentManager.beginTransaction().apply {
                        forwardAnimations(this)
                        replace(
                            R.id.surveyFragmentPanel,
                            surveyViewModel.completionFragmentFactory.invoke()
                        )
                    }
                        .commit()
                }
                is SurveyViewModel.SurveyState.Submitted -> {
                    enableTouch(true)
                    zimmerActivity {
                        it.setNoToolbarChanges(false)
                        it.removeFragment(this)
                    }
                    // The tabs fragment is looked up by its simple class name as tag and its
                    // onResume is called directly; nothing happens if no fragment carries that
                    // tag.
                    parentFragmentManager.findFragmentByTag(
                        TabsFragment::class.simpleName
                    )?.onResume()
                }
                is SurveyViewModel.SurveyState.Exited -> {
                    parentFragmentManager.beginTransaction().hide(this@SurveyFragment)
                        .remove(this@SurveyFragment).commit()
                    zimmerActivity {
                        it.setNoToolbarChanges(false)
                    }
                    parentFragmentManager.findFragmentByTag(
                        TabsFragment::class.simpleName
                    )?.onResume()
                }
            }
        }

        surveyViewModel.surveyCommand.observe(this) { command ->
            if (command == SurveyViewModel.SurveyCommand.AnswerRequired) answerRequiredDialog()
        }
    }

    /**
     * Open hook so subclasses can replace the default system-issue dialog.
     */
    protected open fun onError() {
        DialogHelper.systemIssueDialog(activity)
    }

    override fun onHelpButtonPressed(): Boolean {
       // The press counts as handled only when zimmerActivity yields a non-null result.
       return zimmerActivity { activity -> CheckInHelper.showDisclaimer(activity) } != null
    }

    override fun onBackButtonPressed() {
        // Attributes are cleared on every back press, even when hasBackIcon is false and no dialog
        // appears.
        removeNewRelicSurveyAttributes()
        if (surveyDetails.hasBackIcon) exitSurveyDialog()
    }

    private fun showNextScreen() {
        enableTouch(true)
        // The tag is keyed by position, so position 2 gives "SurveyPageFragment-2", and revisiting
        // that page reuses its fragment if the child manager still holds one with that tag.
        val pageTag =
            "SurveyPageFragment-${surveyViewModel.currentPosition}"

        childFragmentManager.beginTransaction().apply {
            // Only a Backward command uses reverse animations; any other value, including null,
            // animates forward.
            if (surveyViewModel.surveyCommand.value is SurveyViewModel.SurveyCommand.Backward)
                backwardAnimations(this)
            else forwardAnimations(this)

            // Reuse an existing page fragment, otherwise pick the layout matching the current page
            replace(
                R.id.surveyFragmentPanel,
                childFragmentManager.findFragmentByTag(pageTag) ?:
                    if (surveyViewModel.survey?.pageList?.let {
                            // If the survey, its pageList or the page at currentPosition is null,
                            // the comparison with true fails and SurveyPageFragment is used.
                            it[surveyViewModel.currentPosition]?.let { page -> page.isSimplePage() }
                        } == true)
                        SurveySimplePageFragment()
                    else
                        SurveyPageFragment(),
                pageTag
            )
        }
        .commit()
    }

    private fun answerRequiredDialog() {
        zimmerActivity { activity ->
            DialogHelper.alertDialog(
                activity as Activity,
                R.string.survey_answer_required,
                R.string.gen_okay,
                R.string.survey_answer,
                R.drawable.ic_icon_alert_exclamation
            )
        }
    }

    /**
     * Only the positive button has an action, which sends Exit to the view model; choosing no just
     * dismisses the dialog.
     */
    private fun exitSurveyDialog() {
        zimmerActivity { activity ->
            DialogHelper.customAlertDialog(
                activity as Activity,
                surveyDetails.exitTitle,
                surveyDetails.exitMessage,
                R.string.survey_exit_yes,
                R.string.gen_no,
                positiveClick = {
                    surveyViewModel.executeCommand(SurveyViewModel.SurveyCommand.Exit)
                }
            )
        }
    }
}

/**
 * Clears both survey attributes, including Survey.Name, which this class never sets itself.
 */
private fun removeNewRelicSurveyAttributes() {
    NewRelic.removeAttribute("Survey.Id")
    NewRelic.removeAttribute("Survey.Name")
}

// Initializes the extras in the bundle returned by getArguments method.
fun SurveyFragment.prepare(surveyArguments: SurveyArguments) {
    // Replaces any previous arguments bundle with one holding only the survey arguments.
    arguments = bundleOf(Pair(SURVEY_ARGUMENTS, surveyArguments))
}
