/*
 * Holds one serializable calendar to-do entry in which only the completion flag can change, and
 * sorts entries by that flag alone.
 */
package com.calvirio.network.calendar

import com.calvirio.utils.not
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TodoItem(
  val eventId: Int,
  val eventDate: String? = null,
  val eventName: String,
  val eventTypeLocalized: String? = null,
  val eventTypeEnum: EventType = EventType.UNKNOWN,
  @set:JvmName("completed")
  var completed: Boolean = false,
  val minutesSinceCompleted: Double? = null,
  val sequence: Int = 0,
  val tickSignature: String? = null
) : Comparable<TodoItem> {

  @Serializable
  enum class EventType {
    @SerialName("EventType_Education")
    EDUCATION,

    @SerialName("EventType_Exercises")
    EXERCISES,

    @SerialName("EventType_Survey")
    SURVEY,

    // default when the event type is missing
    UNKNOWN,
  }

  val isCompleted: Boolean by ::completed

  val isIncomplete: Boolean by not(::completed)

  /**
   * The generated property setter is renamed to completed on the JVM, so this explicit setter does
   * not clash with it.
   */
  fun setCompleted(completed: Boolean) {
    this.completed = completed
  }

  /**
   * Boolean ordering puts false before true, so sorting lists incomplete items first; two items
   * with the same flag compare as 0 even when they are not equal.
   */
  override fun compareTo(other: TodoItem): Int = this.completed.compareTo(other.completed)
}
