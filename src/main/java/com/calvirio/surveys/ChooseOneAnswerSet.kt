/*
 * Holds a single-choice answer: one key with an optional answer. Changes return new sets, and add,
 * set and exclusive all replace the earlier choice rather than adding to it.
 */
package com.calvirio.surveys

open class ChooseOneAnswerSet(
    protected var answer: Pair<Int, Answer?>
) : AnswerSet {

    constructor(key: Int) : this(key to null)

    override fun isIncluded(key: Int) = answer.first == key

    override fun add(key: Int, value: Answer?): AnswerSet = ChooseOneAnswerSet(key to value)

    override fun remove(key: Int): AnswerSet = if (key == answer.first) EmptySet() else this

    override fun set(key: Int, value: Answer): AnswerSet = ChooseOneAnswerSet(key to value)

    override fun get(key: Int): Answer? = if (answer.first == key) answer.second else null

    override fun exclusive(key: Int, value: Answer?): AnswerSet = ChooseOneAnswerSet(key to value)

    override fun toggle(key: Int): AnswerSet {
        // Toggling the held key clears the choice; holding 3, toggle(5) yields 5 paired with no
        // answer.
        return if (key == answer.first) EmptySet() else ChooseOneAnswerSet(key)
    }

    override fun flattenToAnswers(): Map<Int, String?> {
        return mapOf(answer.first to answer.second?.value)
    }

    override fun isInvalid(key: Int): Boolean = false

    class EmptySet : EmptyAnswerSet(::ChooseOneAnswerSet)
}
