/*
 * Makes an answer row act as a checkbox. Each click flips whether this answer's id is in the
 * shared answer set, and the icon shows the state read at bind time. Subclasses can override
 * onCheck or onUncheck to change what checking does.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.utils.setOnDebounceClickListener

open class CheckedItemBehavior(answer: CalendarEventApi.Answer): AnswerBehavior(answer) {

    override fun onBind(viewHolder: AnswerViewHolder) {
        viewHolder.run {
            itemView.setOnDebounceClickListener {
                // A null set or an id not included counts as unchecked, so the click checks. If
                // the set is null, null is written back.
                answerSet.value = when(answerSet.value?.isIncluded(answer.id)) {
                    true -> onUncheck(answerSet)
                    else -> onCheck(answerSet)
                }
            }
            icon.visibility = View.VISIBLE
            // The icon is set only here during binding; the click listener itself never changes
            // it.
            icon.setImageResource(
                when (answerSet.value?.isIncluded(answer.id)) {
                    true -> R.drawable.ic_icon_check_selected
                    else -> R.drawable.ic_icon_check_unselected
                }
            )
        }
    }

    internal open fun onCheck(answerSet: MutableLiveData<AnswerSet>): AnswerSet? = answerSet.value?.add(answer.id)

    internal open fun onUncheck(answerSet: MutableLiveData<AnswerSet>): AnswerSet? = answerSet.value?.remove(answer.id)
}
