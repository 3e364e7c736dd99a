/*
 * Builds a choose-many survey question: the builder walks the question's answers in order,
 * registers one view-holder factory per view type and pairs each answer with a behavior that binds
 * views and edits the shared AnswerSet LiveData. A detail heading becomes an expandable behavior
 * that gathers the SUB_ITEM or SUB_INT_VALUE answers after it as children. Those children work
 * either as a radio group stored under the parent's id or as separate value fields. Behaviors read
 * the answer set when binding and return a new AnswerSet from check, uncheck and update, or null
 * when the LiveData holds no value. Saved answers are filled in once, after every behavior exists.
 */
package com.calvirio.surveys

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.view.size
import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi.Answer
import com.calvirio.network.calendar.CalendarEventApi.AnswerType
import com.calvirio.network.calendar.CalendarEventApi.Question
import com.calvirio.surveys.Answer as MultiAnswer
import com.calvirio.utils.inflater

const val EXCLUSIVE_VALUE = "__Exclusive__"

// The view holder is kept in the view's tag
var View.viewHolder: AnswerViewHolder
    get() = getTag(R.integer.view_holder_key) as AnswerViewHolder
    set(value) {
        // The getter casts the stored tag back with a hard cast, so a view must have had a holder
        // assigned here before it is read.
        setTag(R.integer.view_holder_key, value)
    }

/**
 * Answers are read strictly in order, because sub-items attach to whichever binding was added
 * last.
 */
class ChooseManyQuestionBuilder(data: Question, answerSet: MutableLiveData<AnswerSet>) : QuestionBuilder(data) {

    override fun build(): ChooseManyQuestion = ChooseManyQuestion(this)

    init {
        // Local alias of the inherited behaviorList; each entry pairs a behavior with the
        // view-type key whose factory builds its holder.
        val bindings = behaviorList

        data.surveyAnswers.withIndex().forEach { (index, answer) ->
            when (answer.answerType) {
                AnswerType.HEADING -> {
                    // putIfAbsent keeps the first factory per key, so repeated answers of one type
                    // share a single view type.
                    viewHolderFactoryMap.putIfAbsent(
                        AnswerType.HEADING.ordinal,
                        Factory {
                            Heading(it.inflater().inflate(R.layout.item_survey_multiple_choice_simple_view, it, false), answerSet)
                        }
                    )
                    bindings.add(AnswerBehavior(answer) to AnswerType.HEADING.ordinal)
                }
                AnswerType.DETAIL_HEADING -> {
                    // The answer right after a detail heading decides its behavior; a SUB_ITEM
                    // gives a radio group, a SUB_INT_VALUE gives value fields, and any other type
                    // throws.
                    val content = data.surveyAnswers[index + 1]
                    val behavior: ExpandableContentBehavior =
                        when (content.answerType) {
                            AnswerType.SUB_ITEM -> NestedRadioGroupBehavior(answer)
                            AnswerType.SUB_INT_VALUE -> ExpandingValueCollectingBehavior(answer)
                            else -> throw IllegalArgumentException("Invalid type ${content.answerType.name} associated with DetailHeading")
                        }
                    // Each expandable behavior class gets its own view type, keyed by the class hash
                    val id = behavior::class.hashCode()
                    // Both expandable behaviors use the same DetailedHeading holder, but each
                    // class gets a separate key and therefore a separate view type.
                    viewHolderFactoryMap.putIfAbsent(
                        id,
                        Factory {
                            DetailedHeading(it.inflater().inflate(R.layout.item_survey_multiple_choice_extra_view, it, false), answerSet)
                        }
                    )
                    bindings.add(behavior to id)
                }
                AnswerType.SUB_ITEM, AnswerType.SUB_INT_VALUE -> {
                    // A sub-answer joins the most recent binding only if that binding is
                    // expandable; otherwise nothing is recorded for it.
                    bindings.last().first.takeIf { it is ExpandableContentBehavior }?.let {
                        val expand = it as ExpandableContentBehavior
                        expand.addItem(answer)
                    }
                }
                AnswerType.ITEM -> {
                    viewHolderFactoryMap.putIfAbsent(
                        AnswerType.ITEM.ordinal,
                        Factory {
                            Item(it.inflater().inflate(R.layout.item_survey_multiple_choice_simple_view, it, false), answerSet)
                        }
                    )
                    bindings.add(CheckedItemBehavior(answer) to AnswerType.ITEM.ordinal)
                }
                AnswerType.EXCLUSIVE_NONE -> {
                    viewHolderFactoryMap.putIfAbsent(
                        AnswerType.EXCLUSIVE_NONE.ordinal,
                        Factory {
                            ExclusiveNone(it.inflater().inflate(R.layout.item_survey_multiple_choice_simple_view, it, false), answerSet)
                        }
                    )
                    bindings.add(ExclusiveCheckedItemBehavior(answer) to AnswerType.EXCLUSIVE_NONE.ordinal)
                }
                else -> {
                    val answerType = answer.answerType
                    viewHolderFactoryMap.putIfAbsent(
                        answerType.ordinal,
                        Factory {
                            AnswerViewHolder(
                                it.inflater().inflate(R.layout.item_survey_multiple_choice_simple_view, it, false),
                                answerSet
                            )
                        }
                    )
                    bindings.add(AnswerBehavior(answer) to answerType.ordinal)
                }
            }
        }

        // Runs after the loop so that every sub-item is already attached when saved answers are
        // applied.
        fillAnswerSet(answerSet)
    }

    class ExclusiveCheckedItemBehavior(boundAnswer: Answer) : CheckedItemBehavior(boundAnswer) {
        override fun onCheck(answerSet: MutableLiveData<AnswerSet>): AnswerSet? {
            // Checking this item hands its id to AnswerSet.exclusive instead of adding it the way
            // a plain checked item would.
            return answerSet.value?.exclusive(answer.id)
        }
    }

    abstract class ExpandableContentBehavior(answer: Answer) : CheckedItemBehavior(answer) {
        /**
         * Child behaviors in the order their answers appeared; the order matches the order of
         * child views and of the folds below.
         */
        internal val subItems = mutableListOf<AnswerBehavior>()

        internal abstract fun bindAnswerToBehavior(answer: Answer): AnswerBehavior
        internal abstract fun createViewAndViewHolder(inflater: LayoutInflater, parent: ViewGroup, answerSet: MutableLiveData<AnswerSet>)
                : Pair<View, AnswerViewHolder>

        fun addItem(answer: Answer) {
            subItems.add(bindAnswerToBehavior(answer))
        }

        final override fun onBind(viewHolder: AnswerViewHolder) {
            super.onBind(viewHolder)
            // The cast assumes this behavior is only ever bound to the DetailedHeading holder
            // registered for its view type.
            onBind(viewHolder as DetailedHeading)
        }

        private fun onBind(viewHolder: DetailedHeading) {
            val answerSet = viewHolder.answerSet.value
            // The heading counts as included if its own id or any child's id is in the set, so one
            // chosen child keeps the section expanded.
            val isIncluded = answerSet?.let { answerSet.isIncluded(answer.id) || subItems.any { answerSet.isIncluded(it.answer.id) } }
                ?: false

            viewHolder.extraContent.isVisible = isIncluded
            // The error row can only show while the section is expanded and the parent id is
            // marked invalid.
            val isInvalid = isIncluded && viewHolder.answerSet.value?.isInvalid(answer.id) ?: false
            viewHolder.errorGroup.isVisible = isInvalid

            if (isIncluded) {
                // Surplus views are cut from the end; with 5 child views and 3 sub-items,
                // itemCount is 2 and views 3 and 4 are removed.
                val itemCount = viewHolder.extraContent.size - subItems.size
                if (itemCount > 0) {
                    viewHolder.extraContent.removeViews(viewHolder.extraContent.size - itemCount, itemCount)
                }
                // Reuse existing child views and create new ones only when more are needed
                subItems.asSequence().zip(viewHolder.extraContent.children + generateSequence {
                    val newViewAndViewHolder = createViewAndViewHolder(viewHolder.inflater(), viewHolder.extraContent, viewHolder.answerSet)
                    val view = newViewAndViewHolder.first
                    view.viewHolder = newViewAndViewHolder.second
                    viewHolder.extraContent.addView(view)
                    view
                })
                    .forEach {
                        // Each child view is bound through the holder kept in its tag.
                        it.second.viewHolder.bind(it.first)
                    }
            }
        }

        override fun onUncheck(answerSet: MutableLiveData<AnswerSet>): AnswerSet? {
            // Unchecking clears every child id from the set as well; a null result from the parent
            // step stays null through the fold.
            return subItems.fold(super.onUncheck(answerSet)) { result, item -> result?.remove(item.answer.id) }
        }

        /**
         * Checking records the parent as Missing until a child answer replaces it.
         */
        override fun onCheck(answerSet: MutableLiveData<AnswerSet>): AnswerSet? = answerSet.value?.add(answer.id, MultiAnswer.Missing)

        override fun fillAnswerSet(answers: Map<Int, String?>, answerSet: AnswerSet): AnswerSet {
            // Saved values map answer ids to strings; only the two marker strings give the parent
            // a status of its own.
            val parentSet = if (answers.contains(answer.id)) {
                when (answers[answer.id]) {
                    "__missing__" -> MultiAnswer.Missing
                    "__validation_failed__" -> MultiAnswer.Invalid
                    else -> null
                }?.let { answerSet.set(answer.id, it) }
            } else {
                null
            }
            // When the parent got a marker, children are skipped; for any other value or no entry,
            // each child fills the set in turn.
            return parentSet ?: subItems.fold(answerSet) { result, behavior -> behavior.fillAnswerSet(answers, result) }
        }

    }

    class ExpandingValueCollectingBehavior(answer: Answer) : ExpandableContentBehavior(answer) {
        /**
         * Children remember the parent id so that entering a value can clear the parent's entry.
         */
        override fun bindAnswerToBehavior(answer: Answer): AnswerBehavior = NestedValueCollectingBehavior(this.answer.id, answer)

        override fun createViewAndViewHolder(inflater: LayoutInflater, parent: ViewGroup, answerSet: MutableLiveData<AnswerSet>)
                : Pair<View, SubIntValue> {
            val view = inflater.inflate(R.layout.item_survey_multiple_choice_view, parent, false)
            return view to SubIntValue(view, answerSet)
        }

        class NestedValueCollectingBehavior(private val parentId: Int, answer: Answer) : ValueCollectingBehavior(answer) {
            /**
             * After storing the value, the parent's Missing entry is removed, so a filled child is
             * enough to answer the section.
             */
            override fun updateAnswer(answerSet: AnswerSet?, value: String): AnswerSet? = super.updateAnswer(answerSet, value)?.remove(parentId)
            override fun fillAnswerSet(answers: Map<Int, String?>, answerSet: AnswerSet): AnswerSet {
                return if (answers.contains(answer.id)) {
                    // The stored text may be null, since saved values are nullable; the set falls
                    // back to the incoming one if the id is absent or set yields null.
                    answerSet.set(answer.id, MultiAnswer.Simple(answers[answer.id]))
                } else {
                    null
                } ?: answerSet
            }

        }
    }

    class NestedRadioGroupBehavior(answer: Answer) : ExpandableContentBehavior(answer) {
        override fun bindAnswerToBehavior(answer: Answer): AnswerBehavior = NestedRadioItemBehavior(this.answer.id, answer)

        override fun createViewAndViewHolder(inflater: LayoutInflater, parent: ViewGroup, answerSet: MutableLiveData<AnswerSet>)
                : Pair<View, SubItem> {
            val view = inflater.inflate(R.layout.item_survey_multiple_choice_simple_view, parent, false)
            return view to SubItem(view, answerSet)
        }

        class NestedRadioItemBehavior(private val parentId: Int, answer: Answer) : RadioItemBehavior(answer) {
            /**
             * The parent's slot holds at most one Nested choice, so just one radio child matches
             * at a time.
             */
            override fun includesValue(answerSet: AnswerSet): Boolean {
                val answer = if (answerSet.isIncluded(parentId)) {
                    answerSet.get(parentId)
                } else {
                    null
                }
                return (answer as? MultiAnswer.Nested)?.let { it.id == this.answer.id } ?: false
            }

            /**
             * Selecting a child overwrites the parent's slot, replacing Missing or a sibling's
             * earlier choice.
             */
            override fun updateAnswer(answerSet: AnswerSet?): AnswerSet? = answerSet?.set(parentId, MultiAnswer.Nested(answer.id))

            override fun fillAnswerSet(answers: Map<Int, String?>, answerSet: AnswerSet): AnswerSet {
                // Because each match overwrites the same slot, if several child ids are saved, the
                // last one in subItems order wins.
                return if (answers.contains(answer.id)) {
                    updateAnswer(answerSet)
                } else {
                    null
                } ?: answerSet
            }

        }
    }
}
