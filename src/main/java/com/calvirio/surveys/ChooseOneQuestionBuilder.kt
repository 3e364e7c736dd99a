/*
 * Turns a survey question's answers into row behaviors and view holder factories for a
 * single-choice question. Each answer appends one behavior, tagged with its answer type's ordinal,
 * to behaviorList, and the first answer of each type registers a factory under that ordinal. Every
 * factory inflates the same row layout and differs only in the holder class; item, sub-item,
 * sub-heading and footer holders share the answerSet LiveData. fillAnswerSet runs after all
 * answers are processed, and build wraps the builder in a ChooseOneQuestion.
 */
package com.calvirio.surveys

import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.network.calendar.CalendarEventApi.AnswerType.*
import com.calvirio.utils.inflater
import android.view.ViewGroup

class ChooseOneQuestionBuilder(
    data: CalendarEventApi.Question,
    answerSet: MutableLiveData<AnswerSet>
) : QuestionBuilder(data) {

    init {
        // Every branch adds exactly one behavior, so behaviorList follows surveyAnswers in order,
        // index by index.
        data.surveyAnswers.forEach { answer ->
            when (answer.answerType) {
                ITEM             -> {
                    // putIfAbsent keeps only the first factory per type: three ITEM answers
                    // register one factory but still add three behaviors.
                    viewHolderFactoryMap.putIfAbsent(answer.answerType.ordinal, object : Factory {
                        override fun create(parent: ViewGroup): ViewHolder {
                            val success = inflater(parent).inflate(
                                    R.layout.item_survey_multiple_choice_simple_view,
                                    parent,
                                    false
                            )
                            return Item(success, answerSet)
                        }
                    })
                    // Only ITEM and SUB_ITEM rows get RadioItemBehavior; sub-headings, footers and
                    // every other type get plain AnswerBehavior.
                    behaviorList.add(RadioItemBehavior(answer) to answer.answerType.ordinal)
                }
                SUB_ITEM         -> {
                    viewHolderFactoryMap.putIfAbsent(answer.answerType.ordinal, object : Factory {
                        override fun create(parent: ViewGroup): ViewHolder {
                            val success = inflater(parent).inflate(
                                    R.layout.item_survey_multiple_choice_simple_view,
                                    parent,
                                    false
                            )
                            return SubItem(success, answerSet)
                        }
                    })
                    behaviorList.add(RadioItemBehavior(answer) to answer.answerType.ordinal)
                }
                SUB_HEADING      -> {
                    viewHolderFactoryMap.putIfAbsent(answer.answerType.ordinal, object : Factory {
                        override fun create(parent: ViewGroup): ViewHolder {
                            val success = inflater(parent).inflate(
                                    R.layout.item_survey_multiple_choice_simple_view,
                                    parent,
                                    false
                            )
                            // Sub-headings still receive answerSet even though their behavior is
                            // AnswerBehavior rather than RadioItemBehavior.
                            return SubHeading(success, answerSet)
                        }

                    })
                    behaviorList.add(AnswerBehavior(answer) to answer.answerType.ordinal)
                }
                FOOTER           -> {
                    viewHolderFactoryMap.putIfAbsent(answer.answerType.ordinal, object : Factory {
                        override fun create(parent: ViewGroup): ViewHolder {
                            val success = inflater(parent).inflate(
                                    R.layout.item_survey_multiple_choice_simple_view,
                                    parent,
                                    false
                            )
                            return Footer(success, answerSet)
                        }

                    })
                    behaviorList.add(AnswerBehavior(answer) to answer.answerType.ordinal)
                }
                else                -> {
                    // Any other answer type gets a factory for a bare ViewHolder, which is not
                    // given answerSet.
                    viewHolderFactoryMap.putIfAbsent(answer.answerType.ordinal, object : Factory {
                        override fun create(parent: ViewGroup): ViewHolder {
                            val success = inflater(parent).inflate(
                                    R.layout.item_survey_multiple_choice_simple_view,
                                    parent,
                                    false
                            )
                            return ViewHolder(success)
                        }
                    })
                    behaviorList.add(AnswerBehavior(answer) to answer.answerType.ordinal)

                }
            }
        }
        fillAnswerSet(answerSet)
    }

    /**
     * The question is built from this builder's filled factory map and behavior list.
     */
    override fun build(): ChooseOneQuestion {
        return ChooseOneQuestion(this)
    }
}
