/*
 * Ties one calendar API answer to a survey row. It matches rows by that answer's id, binds the
 * row's view holder and copies a submitted value into an answer set.
 */
package com.calvirio.surveys

import com.calvirio.network.calendar.CalendarEventApi

open class AnswerBehavior(val answer: CalendarEventApi.Answer) : BehaviorDelegate {

    override fun notifyChanged(): Boolean = super.notifyChanged()

    /**
     * The cast throws ClassCastException if any holder other than an AnswerViewHolder is bound.
     */
    final override fun onBind(viewHolder: ViewHolder) =
        onBind(viewHolder as AnswerViewHolder)

    open fun onBind(viewHolder: AnswerViewHolder) {
    }

    override fun matches(answerId: Int): Boolean =
        answer.id == answerId

    /**
     * Adds only when the id is a key, even if its value is null. If the key is absent, or add
     * returns null, the original set comes back.
     */
    override fun fillAnswerSet(answers: Map<Int, String?>, answerSet: AnswerSet): AnswerSet =
        answer.id.takeIf { answers.containsKey(it) }?.let { id ->
            answerSet.add(id, Answer.Simple(answers[id]))
        } ?: answerSet
}
