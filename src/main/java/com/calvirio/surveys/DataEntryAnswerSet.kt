/*
 * Holds answers for many keys at once as a map from key to optional answer; each change builds a
 * new set with map plus or minus, and exclusive keeps just one entry.
 */
package com.calvirio.surveys

class DataEntryAnswerSet(private val answers: Map<Int, Answer?>) : AnswerSet {
    override fun isIncluded(key: Int) = answers.containsKey(key)

    override fun isInvalid(key: Int) = answers[key] is Answer.Invalid

    override fun add(key: Int, value: Answer?) = DataEntryAnswerSet(answers + (key to value))

    override fun remove(key: Int) = DataEntryAnswerSet(answers - key)

    override fun set(key: Int, value: Answer) = DataEntryAnswerSet(answers + (key to value))

    override fun get(key: Int): Answer? = answers[key]

    override fun exclusive(key: Int, value: Answer?) =
        DataEntryAnswerSet(mapOf(key to value))

    /**
     * Removes a present key and adds an absent one: toggle(4) on keys {2} gives keys {2, 4}.
     */
    override fun toggle(key: Int): DataEntryAnswerSet {
        return if (isIncluded(key)) {
            remove(key)
        } else add(key)
    }

    override fun flattenToAnswers(): Map<Int, String?> {
        return answers.mapValues {
            it.value?.value
        }
    }

    class EmptySet : EmptyAnswerSet({ DataEntryAnswerSet(mapOf(it)) })
}
