/*
 * A keyed store of survey answers by id. Its mutators return an AnswerSet or null, and it flattens
 * to plain id-to-string values.
 */
package com.calvirio.surveys

interface AnswerSet {
    operator fun get(key: Int): Answer?

    operator fun set(key: Int, value: Answer): AnswerSet?

    fun add(key: Int, value: Answer? = null): AnswerSet?

    fun exclusive(key: Int, value: Answer? = null): AnswerSet?

    fun remove(key: Int): AnswerSet?

    fun toggle(key: Int): AnswerSet?

    fun isIncluded(key: Int): Boolean

    fun isInvalid(key: Int): Boolean

    fun flattenToAnswers(): Map<Int, String?>
}
