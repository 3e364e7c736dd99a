/*
 * Snapshot of a QuestionBuilder that serves adapter-style calls. Each position maps to a behavior
 * and a view type, and each view type maps to the factory that creates its holder.
 */
package com.calvirio.surveys

import android.view.ViewGroup
import com.calvirio.network.calendar.CalendarEventApi

open class Question(builder: QuestionBuilder) {
    val question: CalendarEventApi.Question = builder.question
    internal val items: List<Pair<BehaviorDelegate, Int>> = builder.behaviorList

    private val viewHolderFactoryMap: Map<Int, Factory> = builder.viewHolderFactoryMap

    fun createViewHolderForType(parent: ViewGroup, viewType: Int): ViewHolder =
        with(viewHolderFactoryMap.getValue(viewType)) {
            create(parent)
        }

    /**
     * The holder binds the behavior at that position.
     */
    fun bindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position].first)

    fun getItemViewType(position: Int): Int = items[position].second
    val itemCount get() = items.size
}
