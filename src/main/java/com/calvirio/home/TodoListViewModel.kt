package com.calvirio.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.calvirio.R
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.calendar.TodoList
import com.calvirio.network.calendar.TodoListApi
import com.calvirio.network.patient.PatientConfigRepository
import com.calvirio.network.stats.DataType
import com.calvirio.network.stats.PeriodType
import com.calvirio.network.stats.StatisticDetailsApi

import java.util.Date

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class TodoListViewModel : ViewModel() {

    /**
     * Time of the last fetch that passed the throttle; null until the first fetch, so that fetch
     * always runs.
     */
    private var fetchTodoLastCalled: Date? = null

    /**
     * Set to null at the start of each fetch that has at least one section enabled, so an old
     * error is cleared before new results arrive.
     */
    private val mutableTodoErrors = MutableLiveData<ZimmerError<Any>?>()
    val todoErrors: LiveData<ZimmerError<Any>?> = mutableTodoErrors

    /**
     * Starts as Disabled and is written only while education is enabled in the config; once that
     * is turned off, it keeps its last value.
     */
    private val mutableEducationItems = MutableLiveData<TodoListState>(TodoListState.Disabled)
    val educationItems: LiveData<TodoListState> = mutableEducationItems

    private val mutableSurveyItems = MutableLiveData<TodoListState>(TodoListState.Disabled)
    val surveyItems: LiveData<TodoListState> = mutableSurveyItems

    private val mutableRoutineItems = MutableLiveData<TodoListState>(TodoListState.Disabled)
    val routineItems: LiveData<TodoListState> = mutableRoutineItems

    /**
     * The show flags start true, and the value fields start null until a statistics result fills
     * them.
     */
    private var adherenceDisplay = AdherenceDisplay(showEducation = true, showSurvey = true, showExercise = true)

    /**
     * Branch order decides the state. With a count of 0, no items and a next date, the result is
     * UpNext, not Finished. Finished needs a count of 0, no items and no next date. Empty is
     * reached only when the count is negative and there is no next date.
     */
    internal fun toEducationState(todoList: TodoList): TodoListState.Loaded {
        return when {
            todoList.educationTodoCount > 0 -> // more education items remaining today
                TodoListState.Items(todoList.educationItems, todoList.educationTodoCount)
            todoList.educationTodoCount == 0 && !todoList.educationItems.isEmpty() -> // all education items for today complete
                TodoListState.CompleteToday(todoList.educationItems)
            todoList.nextEducationDateTime != null -> // event in the future
                TodoListState.UpNext(todoList.nextEducationDateTime, R.string.home_next_survey_task)
            todoList.educationTodoCount == 0 && todoList.educationItems.isEmpty() -> // no education items ever
                TodoListState.Finished(R.string.home_no_more_education)
            else ->
                TodoListState.Empty
        }
    }

    /**
     * Follows the same branch order as toEducationState, using the survey count, items and next
     * date.
     */
    internal fun toSurveyState(todoList: TodoList): TodoListState.Loaded {
        return when {
            todoList.surveyTodoCount > 0 -> // more survey items remaining today
                TodoListState.Items(todoList.surveyItems, todoList.surveyTodoCount)
            todoList.surveyTodoCount == 0 && !todoList.surveyItems.isEmpty() -> // all survey items for today complete
                TodoListState.CompleteToday(todoList.surveyItems)
            todoList.nextSurveyDateTime != null -> // event in the future
                TodoListState.UpNext(todoList.nextSurveyDateTime, R.string.home_next_survey_task)
            todoList.surveyTodoCount == 0 && todoList.surveyItems.isEmpty() -> // no surveys ever
                TodoListState.Finished(R.string.home_no_more_surveys)
            else ->
                TodoListState.Empty
        }
    }

    /**
     * Paused is checked first and overrides everything else, so routinesPaused with
     * routineTodoCount 3 still gives Paused.
     */
    internal fun toRoutineState(todoList: TodoList): TodoListState.Loaded {
        return when {
            todoList.routinesPaused -> // user has paused routines
                TodoListState.Paused(R.string.home_pause_exercises)
            todoList.routineTodoCount > 0 -> // more routines items remaining today
                TodoListState.Items(todoList.routineItems, todoList.routineTodoCount)
            todoList.routineTodoCount == 0 && !todoList.routineItems.isEmpty() -> // all routines items for today complete
                TodoListState.CompleteToday(todoList.routineItems)
            todoList.nextRoutineDateTime != null -> // event in the future
                TodoListState.UpNext(todoList.nextRoutineDateTime, R.string.home_next_survey_task)
            todoList.routineTodoCount == 0 && todoList.routineItems.isEmpty() -> // no routines items ever
                TodoListState.Finished(R.string.home_no_more_exercises)
            else ->
                TodoListState.Empty
        }
    }

    /**
     * Returns the launched Job. It runs on viewModelScope's main dispatcher, which is why the
     * section states can be set through value directly.
     */
    fun fetchTodoList() = viewModelScope.launch {
        val lastTime = fetchTodoLastCalled?.time
        val currentTime = Date().time

        // do not fetch todo items if it has been called within 1 second
        if (lastTime == null || currentTime - lastTime >= 1000) {
            // The time is recorded before the config is read, so a call that finds no config still
            // blocks the next second. For example, calls at 0 ms and 600 ms run once, and a third
            // call at 1000 ms runs again.
            fetchTodoLastCalled = Date()

            // With no patient config, nothing is updated: states, errors and the request are all
            // left untouched.
            PatientConfigRepository.getPatientConfig()?.let { patientConfig ->
                val todoListEnabled = Triple(
                    patientConfig.educations.enabled,
                    patientConfig.surveys.enabled,
                    patientConfig.routines.enabled
                )

                // If every section is disabled, no request is made and an earlier error stays in
                // place.
                if (todoListEnabled.first || todoListEnabled.second || todoListEnabled.third) {
                    val (education, survey, routine) = todoListEnabled
                    mutableTodoErrors.value = null

                    // collect suspends until the stream completes, and each emission overwrites
                    // the states of the enabled sections.
                    TodoListApi.getTodoList().collect { todoList ->
                        when (todoList) {
                            Resource.Loading -> {
                                if (education)
                                    mutableEducationItems.value = TodoListState.Loading
                                if (survey)
                                    mutableSurveyItems.value = TodoListState.Loading
                                if (routine)
                                    mutableRoutineItems.value = TodoListState.Loading
                            }
                            is Resource.Success -> {
                                val list = todoList.data

                                if (education)
                                    mutableEducationItems.value =
                                        toEducationState(list)
                                if (survey)
                                    mutableSurveyItems.value =
                                        toSurveyState(list)
                                if (routine)
                                    mutableRoutineItems.value =
                                        toRoutineState(list)
                            }
                            is Resource.Error -> {
                                // postValue delivers asynchronously, so observers may see the
                                // sections switch to Error before this error arrives.
                                mutableTodoErrors.postValue(todoList.error)
                                if (education)
                                    mutableEducationItems.value = TodoListState.Error
                                if (survey)
                                    mutableSurveyItems.value = TodoListState.Error
                                if (routine)
                                    mutableRoutineItems.value = TodoListState.Error
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The value fields stay null when the statistics contain no all-days detail for their data
     * type.
     */
    class AdherenceDisplay(
        var showEducation: Boolean = false,
        var educationValue: Double? = null,
        var showSurvey: Boolean = false,
        var surveyValue: Double? = null,
        var showExercise: Boolean = false,
        var exerciseValue: Double? = null
    )

    /**
     * The show flags are refreshed only when a config exists; the second let uses a plain call, so
     * the statistics mapping runs even when the config is null and keeps the previous flags.
     */
    fun fetchStatisticDetails() =
        PatientConfigRepository.getPatientConfig()
            ?.let { config ->
                adherenceDisplay.showEducation = config.educations.showAdherence
                adherenceDisplay.showSurvey = config.surveys.showAdherence
                adherenceDisplay.showExercise = config.routines.showAdherence
            }
            .let {
                StatisticDetailsApi.statisticDetails().map { result ->
                    return@map when (result) {
                        is Resource.Loading ->
                            adherenceDisplay

                        is Resource.Success -> {
                            // apply returns the same shared instance, so every mapped result is
                            // the one adherenceDisplay object, now carrying the all-days values.
                            adherenceDisplay.apply {
                                educationValue =
                                    result.data.detailForPeriod(PeriodType.ALL_DAYS, DataType.EDUCATION)?.dataValue
                                surveyValue =
                                    result.data.detailForPeriod(PeriodType.ALL_DAYS, DataType.QUESTIONNAIRE)?.dataValue
                                exerciseValue =
                                    result.data.detailForPeriod(PeriodType.ALL_DAYS, DataType.ROUTINE)?.dataValue
                            }
                        }

                        is Resource.Error -> {
                            // Values from an earlier success are kept, or stay null if no success
                            // has arrived yet.
                            adherenceDisplay
                        }
                    }
                }
            }
}
