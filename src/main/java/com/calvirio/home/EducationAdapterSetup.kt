/*
 * Builds a HomeEducationAdapter from the list items, passing each adapter callback value to
 * fragment.getCalendarEvent. It saves the adapter as homeEducationAdapter before returning it.
 */
package com.calvirio.home

import android.widget.BaseAdapter

internal class EducationAdapterSetup(
    private val fragment: TabHomeFragment,
) : (TodoListState.Items) -> BaseAdapter {
    override fun invoke(items: TodoListState.Items): BaseAdapter =
        HomeEducationAdapter(items.items) { fragment.getCalendarEvent(it) }.also {
            fragment.homeEducationAdapter = it
        }
}
