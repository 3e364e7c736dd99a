/*
 * Per-row behavior contract. Only onBind is required; the rest default to notify, no match and set
 * unchanged.
 */
package com.calvirio.surveys

fun interface BehaviorDelegate {
    fun notifyChanged(): Boolean = true

    fun onBind(viewHolder: ViewHolder)

    fun matches(answerId: Int): Boolean = false

    fun fillAnswerSet(answers: Map<Int, String?>, answerSet: AnswerSet): AnswerSet = answerSet
}
