package com.calvirio.home

import androidx.annotation.StringRes
import com.calvirio.network.calendar.TodoItem

/**
 * State of one to-do section on the home tab. Only [Loaded] is sealed: CollapsingTodoList handles
 * Loaded states one by one and Disabled and Loading through plain checks.
 */
abstract class TodoListState {
    /**
     * The section is turned off in the patient config.
     */
    object Disabled : TodoListState()

    object Loading : TodoListState()

    sealed class Loaded : TodoListState()

    /**
     * Today's items, [toDoCount] of them still to do.
     */
    open class Items(val items: List<TodoItem>, val toDoCount: Int) : Loaded()

    /**
     * Today's items, all done.
     */
    class CompleteToday(items: List<TodoItem>) : Items(items, 0)

    object Empty : Loaded()

    object Error : Loaded()

    class Paused(@StringRes val descriptionId: Int) : Loaded()

    /**
     * Nothing today; [nextDate] is when the next item is due, shown through [formatId].
     */
    class UpNext(val nextDate: String, @StringRes val formatId: Int) : Loaded()

    class Finished(@StringRes val descriptionId: Int) : Loaded()
}
