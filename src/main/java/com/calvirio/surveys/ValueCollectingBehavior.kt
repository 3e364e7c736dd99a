/*
 * Behavior for answers typed or picked as a value: binding requires a ValueCollector holder, and
 * updateAnswer stores a value as a simple answer.
 */
package com.calvirio.surveys

import com.calvirio.network.calendar.CalendarEventApi

open class ValueCollectingBehavior(answer: CalendarEventApi.Answer) : AnswerBehavior(answer) {

    final override fun onBind(viewHolder: AnswerViewHolder) {
        super.onBind(viewHolder)
        onBind(viewHolder as ValueCollector)
    }

    open fun onBind(valueCollector: ValueCollector) {}

    open fun updateAnswer(answerSet: AnswerSet?, value: String): AnswerSet? = answerSet?.set(answer.id, Answer.Simple(value))
}
