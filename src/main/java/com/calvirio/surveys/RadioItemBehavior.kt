/*
 * Shows a survey answer as a radio row. Tapping replaces the shared answer set with the result of
 * updateAnswer, and the icon shows as selected when includesValue accepts the current set.
 * Subclasses can override both methods.
 */
package com.calvirio.surveys

import android.view.View
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.utils.setOnDebounceClickListener

open class RadioItemBehavior(answer: CalendarEventApi.Answer) : AnswerBehavior(answer) {

    override fun onBind(viewHolder: AnswerViewHolder) {

        viewHolder.itemView.setOnDebounceClickListener {
            val data = viewHolder.answerSet
            data.value = updateAnswer(data.value)
        }

        viewHolder.icon.visibility = View.VISIBLE
        viewHolder.icon.setImageResource(
            if (viewHolder.answerSet.value?.run { includesValue(this) } == true ) {
                R.drawable.ic_iconradioselected
            } else {
                R.drawable.ic_iconradio
            }
        )

    }

    open fun includesValue(answerSet: AnswerSet): Boolean =
        answerSet.isIncluded(answer.id)

    open fun updateAnswer(answerSet: AnswerSet?): AnswerSet? =
        answerSet?.add(answer.id)

}
