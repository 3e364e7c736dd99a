package com.calvirio.home

import android.widget.BaseAdapter

internal object SurveyAdapterSetup : (TodoListState.Items) -> BaseAdapter {
    /**
     * Unlike the education setup, this adapter is not stored on the fragment.
     */
    override fun invoke(items: TodoListState.Items): BaseAdapter =
        HomeSurveyAdapter(items.items)
}
