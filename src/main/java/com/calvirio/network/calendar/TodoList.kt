/*
 * Decodes a patient to-do payload, splits its items by event type and counts the incomplete ones
 * per type, all once at construction.
 */
package com.calvirio.network.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * routinesPaused and patientToDoList have no defaults, so decoding needs both keys.
 */
@Serializable
class TodoList(
    @SerialName("nextEducation")
    val nextEducationDateTime: String? = null,
    @SerialName("nextSurvey")
    val nextSurveyDateTime: String? = null,
    @SerialName("nextRoutine")
    val nextRoutineDateTime: String? = null,
    @SerialName("routinesPaused")
    val routinesPaused: Boolean,
    @SerialName("patientToDoList")
    private val patientToDoList: List<TodoItem>
) {
    // Items are split by event type unless the payload already provides them
    val educationItems: List<TodoItem> = patientToDoList.filter { it.eventTypeEnum == TodoItem.EventType.EDUCATION }
    val surveyItems: List<TodoItem> = patientToDoList.filter { it.eventTypeEnum == TodoItem.EventType.SURVEY }
    /**
     * Routine items are those typed EXERCISES, and items of other types land in no list.
     */
    val routineItems: List<TodoItem> = patientToDoList.filter { it.eventTypeEnum == TodoItem.EventType.EXERCISES }

    /**
     * Two education items with one incomplete give 1.
     */
    val educationTodoCount: Int = educationItems.count { it.isIncomplete }
    val surveyTodoCount: Int = surveyItems.count { it.isIncomplete }
    val routineTodoCount: Int = routineItems.count { it.isIncomplete }
}
