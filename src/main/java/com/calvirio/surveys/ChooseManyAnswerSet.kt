/*
 * Holds a multi-choice selection as a map from choice key to optional answer, and every change
 * returns a new set instead of mutating this one. Choosing an exclusive option switches to
 * ExclusiveAnswer, which holds a single entry. Any add, set or toggle on that entry returns a
 * plain multi-answer set holding only the new key.
 */
package com.calvirio.surveys

class ChooseManyAnswerSet(
    private val answers: Map<Int, Answer?>
) : AnswerSet {

    constructor(answer: Pair<Int, Answer?>) : this(mapOf(answer))
    constructor() : this(emptyMap())

    override fun isIncluded(key: Int) = answers.containsKey(key)

    override fun isInvalid(key: Int) = answers[key] is Answer.Invalid

    override fun add(key: Int, value: Answer?) = ChooseManyAnswerSet(answers + (key to value))

    override fun remove(key: Int) = ChooseManyAnswerSet(answers - key)

    override fun set(key: Int, value: Answer) = ChooseManyAnswerSet(answers + (key to value))

    override operator fun get(key: Int) = answers[key]

    override fun exclusive(key: Int, value: Answer?) = ExclusiveAnswer(key to value)

    /**
     * Toggling on stores the key with a null answer, so it counts as included but has no value.
     */
    override fun toggle(key: Int) = if (answers.containsKey(key)) remove(key) else add(key, null)

    // Nested answers are reported under their own id instead of the question's id.
    override fun flattenToAnswers(): Map<Int, String?> = answers.asSequence().flatMap { (id, answer) ->
        when (answer) {
            is Answer.Nested -> sequenceOf(answer.id to answer.value)
            else -> sequenceOf(id to answer?.value)
        }
    }.toMap(LinkedHashMap())

    // A single answer that excludes all others; any other choice switches back to a multi-answer set.
    class ExclusiveAnswer(
        answer: Pair<Int, Answer?>
    ) : ChooseOneAnswerSet(answer) {

        override fun add(key: Int, value: Answer?) = ChooseManyAnswerSet(key to value)

        override fun remove(key: Int): AnswerSet =
            when (key) {
                // Removing the held key empties the selection, while removing any other key leaves
                // this unchanged.
                answer.first -> ChooseManyAnswerSet()
                else -> this
            }

        override fun set(key: Int, value: Answer) = ChooseManyAnswerSet(key to value)

        override fun exclusive(key: Int, value: Answer?): AnswerSet =
            when (key) {
                // Choosing the same exclusive key again clears it, so exclusive(3) on an
                // ExclusiveAnswer for 3 gives an empty set.
                answer.first -> ChooseManyAnswerSet()
                else -> ExclusiveAnswer(key to value)
            }

        override fun toggle(key: Int) = ChooseManyAnswerSet(key to null)

        override fun flattenToAnswers(): Map<Int, String?> =
            mapOf(answer.first to answer.second?.value)
    }
}
