/*
 * Answer set with no entries: reads report nothing, removal returns itself, and each write passes
 * the key and value to factory, which builds the real set.
 */
package com.calvirio.surveys

open class EmptyAnswerSet(private val factory: (Pair<Int, Answer?>) -> AnswerSet) : AnswerSet {
    override fun get(key: Int): Answer? = null

    private fun create(key: Int, value: Answer? = null): AnswerSet =
        factory.invoke(key to value)

    override fun add(key: Int, value: Answer?): AnswerSet =
        create(key, value)

    override fun set(key: Int, value: Answer): AnswerSet =
        create(key, value)

    override fun exclusive(key: Int, value: Answer?): AnswerSet =
        create(key, value)

    /**
     * Toggling on an empty set creates a set with the key mapped to null.
     */
    override fun toggle(key: Int): AnswerSet =
        create(key)

    override fun remove(key: Int): EmptyAnswerSet = this

    override fun flattenToAnswers(): Map<Int, String> = emptyMap()


    override fun isIncluded(key: Int): Boolean = false

    override fun isInvalid(key: Int): Boolean = false
}
