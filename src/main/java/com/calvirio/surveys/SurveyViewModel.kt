/*
 * Drives a paged survey: it tracks the current page, checks answers, posts progress through
 * SurveyApi and exposes navigation, command and state LiveData. Commands enter through
 * executeCommand; a forward move validates the page, then either steps to the next visible page
 * or, on a conditional page, waits for the server's reply first. Each successful reply replaces
 * survey with a split questionnaire filled with the answers sent so far. initializeViewModel must
 * run first, since progress is never posted without its answer payload.
 */
package com.calvirio.surveys

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calvirio.network.Resource
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.network.calendar.SurveyApi
import com.newrelic.agent.android.NewRelic

const val MISSING_VALUE = "__missing__"
const val NEW_RELIC_SURVEY_ID_KEY = "Survey.Id"
const val NEW_RELIC_SURVEY_NAME_KEY = "Survey.Name"
const val VALIDATION_FAILED_VALUE = "__validation_failed__"

class SurveyViewModel : ViewModel() {

    /**
     * Null until initializeViewModel runs; postSurveyProgress returns early while it is null.
     */
    private var answers: SurveyApi.SurveyAnswers? = null

    /**
     * Only a real change has effects; the survey state is set with setValue, which LiveData allows
     * only on the main thread.
     */
    var currentPosition: Int = 0
        private set(value) {
            if (field != value) {
                field = value

                mutableNavigationState.postValue(createNavigationModel())

                // With surveySize 4, position 4 gives Completed and position 3 gives Updated.
                mutableSurveyState.value = if (currentPosition >= surveySize) {
                    SurveyState.Completed
                } else {
                    SurveyState.Updated
                }
            }
        }

    /**
     * Clearing the survey resets the position to 0; surveySize is assigned after that, so the
     * reset's navigation model uses the previous size. No survey means surveySize 1.
     */
    var survey: CalendarEventApi.Questionnaire? = null
        private set(value) {
            field = value

            when (value) {
                null -> {
                    currentPosition = 0
                }
                else -> {
                    NewRelic.setAttribute("Survey.Name", value.name)
                }
            }

            surveySize = value?.pageList?.size ?: 1
        }

    /**
     * surveySize is declared below and is still 0 here, so progress is 0 / -1 → 0 and the first
     * model is Start.
     */
    private val mutableNavigationState = MutableLiveData(createNavigationModel())
    val navigationState: LiveData<NavigationModel> = mutableNavigationState

    private val mutableSurveyCommand = MutableLiveData<SurveyCommand>()
    val surveyCommand: LiveData<SurveyCommand> = mutableSurveyCommand

    private val mutableSurveyState = MutableLiveData<SurveyState>(SurveyState.Loading)
    val surveyState: LiveData<SurveyState> = mutableSurveyState

    /**
     * With 5 pages, position 2 gives 2/4 → 50 and position 5 gives 125; with surveySize 1,
     * position 0 gives NaN → 0 and position 1 gives Infinity → Int.MAX_VALUE.
     */
    private fun getCompletionProgress(): Int {
        return ((currentPosition.toFloat() / (surveySize - 1) * 100).toInt())
    }

    private var surveySize = 1

    var answerSet: MutableLiveData<AnswerSet> = MutableLiveData()

    var completionFragmentFactory: () -> Fragment = { SurveyCompleteFragment() }

    /**
     * With the survey cleared, the first post sends no answers, and its reply supplies the
     * questionnaire.
     */
    internal fun initializeViewModel(surveyId: Int, eventDate : String? = null, tickSignature : String? = null) {
        answers = SurveyApi.SurveyAnswers(eventDate, tickSignature, surveyId, mutableListOf())
        survey = null
        mutableNavigationState.value = createNavigationModel()

        postSurveyProgress()
    }

    /**
     * Forward stops silently when validation fails, because validated has already posted the
     * marked answers. Submit marks the payload complete so the reply yields Submitted. Exit
     * changes only the state, and any other command is just echoed.
     */
    fun executeCommand(command: SurveyCommand) {
        when (command) {
            SurveyCommand.Forward -> {
                when {
                    !validated() -> Unit
                    !hasAnswered() -> mutableSurveyCommand.postValue(SurveyCommand.AnswerRequired)
                    else -> {
                        mutableSurveyCommand.value = command

                        when {
                            // The step waits for the reply: proceed makes the callback call
                            // nextPage once survey holds the returned questionnaire.
                            isConditionalPage() -> {
                                postSurveyProgress(true)
                            }
                            else -> {
                                nextPage()
                            }
                        }
                    }
                }
            }
            SurveyCommand.Backward -> {
                mutableSurveyCommand.value = command

                currentPosition = findPreviousPage()
            }
            SurveyCommand.Submit -> {
                mutableSurveyCommand.value = command

                answers?.isComplete = true
                postSurveyProgress()
            }
            SurveyCommand.Exit -> {
                mutableSurveyState.postValue(SurveyState.Exited)
            }
            else -> {
                mutableSurveyCommand.value = command
            }
        }
    }

    /**
     * Returns true when there is no current page, when answerSet has no value, or when the marked
     * set equals the current one; it returns false only after posting a changed set.
     */
    private fun validated(): Boolean {
        val value = answerSet.value
        val questions = survey?.pageList?.getOrNull(currentPosition)?.filterAnswerable()
            ?: return true

        /**
         * Mark missing or failed question responses as [Answer.Invalid] and return false
         * if errors have been found. Posts the new [AnswerSet], which stops the form from
         * moving to the next page.
         */
        val answerSet = questions.asSequence()
            .map { it.answers }
            .flatMap { answers ->
                answers.asSequence().filter { (_, value) ->
                    value == "__missing__" || value == "__validation_failed__"
                }
                    .map { it.key }
            }
            .fold(value) { set, id ->
                set?.set(id, Answer.Invalid)
            }

        if (answerSet != null && answerSet != value) {
            this.answerSet.postValue(answerSet)
            return false
        }

        return true
    }

    private fun postSurveyProgress(proceed: Boolean = false) {
        val answersSoFar = answers ?: return

        //Collect the answers of the visible pages up to the current one
        //to send up.
        val index = (currentPosition + 1).coerceAtMost(survey?.pageList?.size ?: 0)

        // With position 2 and five pages, index is 3 and the visible pages 0 to 2 are sent; with
        // no survey the chain is null and surveyAnswers is left unchanged.
        survey?.pageList?.asSequence()
            ?.take(index)
            ?.filterNot { it.hidePage }
            ?.flatMap { it.filterAnswerable() }
            ?.flatMap { it.flattenAnswers() }
            ?.let {
                answersSoFar.surveyAnswers = it.toMutableList()
            }

        //Send up the survey answers.
        SurveyApi.postSurveyProgress(answersSoFar) { result ->
            when {
                result == Resource.Loading -> {
                    mutableSurveyState.postValue(SurveyState.Loading)
                }
                // The response id stays on the payload, so later posts carry it.
                result is Resource.Success -> {
                    //Update the survey model and transistion to the next page.
                    answersSoFar.surveyResponseId = result.data.surveyResponseId

                    val questionnaire = result.data.surveyData.questionnaire
                    val newQuestionnaire = processQuestionnaire(questionnaire)

                    //Group answers by questionIds
                    val surveyQuestions: MutableMap<Int, MutableList<SurveyApi.SurveyAnswer>> = mutableMapOf<Int, MutableList<SurveyApi.SurveyAnswer>>().withDefault { mutableListOf() }
                    // Skipped answers are dropped; withDefault makes getValue below return an
                    // empty list for unanswered questions.
                    answers?.surveyAnswers?.asSequence()
                        ?.filterNot { it.skipped }
                        ?.forEach { surveyAnswer ->
                            surveyQuestions.getOrPut(surveyAnswer.questionId) { mutableListOf() }.add(surveyAnswer)
                        }

                    //Apply the answers to the questions of the visible pages.
                    newQuestionnaire.pageList.asSequence()
                        .filterNot { it.hidePage }
                        .flatMap { it.questions }
                        .forEach {
                            val answers = surveyQuestions.getValue(it.questionId)

                            // For a repeated answer id the last text wins; a question without
                            // answers gets an empty map.
                            it.answerIds = answers.associate { it.answerId to it.answerFreeformText }.toMutableMap()
                        }

                    survey = newQuestionnaire

                    // Completion is checked first, so a submitted payload never steps forward.
                    when {
                        answersSoFar.isComplete -> {
                            mutableSurveyState.postValue(SurveyState.Submitted)
                        }
                        proceed -> {
                            nextPage()
                        }
                        else -> {
                            mutableSurveyState.postValue(SurveyState.Updated)
                        }
                    }
                }
                result is Resource.Error -> {
                    mutableSurveyState.postValue(SurveyState.Errored)
                }
            }
        }
    }

    private fun nextPage() {
        // With pages [A, hidden B, C] at position 0 the next page is 2; from C it is -1, and the
        // position becomes surveySize.
        val next = findNextPage()
        currentPosition = when {
            //Return a position that drives the model to a submit state.
            next < 0 -> surveySize
            else -> next
        }
    }

    /**
     * Pages that are not rendered together are split into one page per question.
     */
    private fun processQuestionnaire(questionnaire: CalendarEventApi.Questionnaire): CalendarEventApi.Questionnaire {
        val newPages = ArrayList<CalendarEventApi.Page>()
        for (page in questionnaire.pageList) {
            when {
                page.renderTogether -> {
                    newPages.add(page)
                }
                else -> {
                    for (question in page.questions) {
                        // Three questions not rendered together become three copies of the page
                        // with one question each, keeping fields such as hidePage and
                        // hasCondition.
                        newPages.add(page.copy(questions = arrayListOf(question)))
                    }
                }
            }
        }
        return questionnaire.copy(pageList = newPages)
    }

    /**
     * A page with no answerable questions passes; no survey, or no page at the position, fails.
     */
    private fun hasAnswered(): Boolean {
        return survey?.pageList?.getOrNull(currentPosition)?.filterAnswerable()?.all {
            it.answers.isNotEmpty() || it.canSkip
        } ?: false
    }

    /**
     * Called only after hasAnswered found a page at this position, so get stays in range.
     */
    private fun isConditionalPage(): Boolean {
        return survey?.pageList?.get(currentPosition)?.hasCondition ?: false
    }

    private fun findNextPage(): Int {
        //Find a new page index that is both greater than the current index and visible.
        val offset = currentPosition + 1
        val pageList = survey?.pageList ?: return -1

        // For pages [A, hidden B, C] from position 0, drop(1) gives [B, C], the first visible page
        // is at 1, and the result is 1 + 1 = 2.
        val index = pageList.drop(offset).indexOfFirst { !it.hidePage }
        return if (index < 0) {
            index
        } else {
            index + offset
        }
    }

    private fun findPreviousPage(): Int {
        //Find a new page index that is at a lower index and visible.
        val pageList = survey?.pageList ?: return 0
        // Pages [hidden A, B, C] from position 2 give 1; from position 0, or with all earlier
        // pages hidden, the result is 0 even if page 0 is hidden.
        val index = pageList.take(currentPosition).indexOfLast { !it.hidePage }

        return when {
            index < 0 -> 0
            else -> index
        }
    }

    /**
     * Truncation puts position 1 of 201 pages at 0.5 → 0, so it shows Start. The last page gives
     * 100 and Middle; only values above 100 or below 0 give End, the model that allows submit.
     */
    private fun createNavigationModel(): NavigationModel {
        val progress = getCompletionProgress()
        return when {
            progress == 0 -> NavigationModel.Start
            progress in 1..100 -> NavigationModel.Middle(progress)
            else -> NavigationModel.End
        }
    }

    //Model objects

    sealed class NavigationModel(
        val back: Boolean = false,
        val forward: Boolean = false,
        val progress: Int = 0,
        val submit: Boolean = false
    ) {
        object Start : NavigationModel(
            back = false, forward = true, progress = 0, submit = false
        )

        class Middle(progress: Int) : NavigationModel(
            back = true, forward = true, progress = progress, submit = false
        )

        object End : NavigationModel(
            back = true, forward = false, progress = 100, submit = true
        )
    }

    sealed class SurveyCommand {
        object Forward : SurveyCommand()
        object Backward : SurveyCommand()
        object Exit : SurveyCommand()
        object Submit : SurveyCommand()
        /**
         * executeCommand emits this for unanswered pages; if it is passed in, it is only echoed.
         */
        object AnswerRequired : SurveyCommand()
    }

    sealed class SurveyState {
        object Loading : SurveyState()
        object Updated : SurveyState()
        object Errored : SurveyState()
        object Exited : SurveyState()
        object Completed : SurveyState()
        object Submitted : SurveyState()
    }
}
