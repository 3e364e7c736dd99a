/*
 * Builds the question for data-entry answers: for each answer in the question, it picks a view
 * holder class and a behavior by answer type, keyed by that type's ordinal. View holder factories
 * go into viewHolderFactoryMap and the behavior/ordinal pairs go into behaviorList, both inherited
 * from QuestionBuilder. The ordinal links each behavior to the factory that draws it. Every
 * factory inflates the same multiple-choice item layout and hands the shared answerSet LiveData to
 * its holder. Once all answers are registered, the answer set is filled.
 */
package com.calvirio.surveys

import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.utils.inflater

class DataEntryQuestionBuilder constructor(
    data: CalendarEventApi.Question,
    answerSet: MutableLiveData<AnswerSet>
) : QuestionBuilder(data) {

    /**
     * This runs after QuestionBuilder's own initialization, so the inherited map and list already
     * exist before they are written here.
     */
    init {
        for (answer in data.surveyAnswers) {
            val answerType = answer.answerType
            behaviorList.let {
                when (answerType) {
                    CalendarEventApi.AnswerType.HEIGHT -> {
                        // putIfAbsent keeps the first factory for each type. Two HEIGHT answers
                        // register one Height factory under HEIGHT.ordinal but add two behavior
                        // entries, both tagged with that ordinal.
                        viewHolderFactoryMap.putIfAbsent(answerType.ordinal, object : Factory {
                            override fun create(parent: ViewGroup): ViewHolder {
                                // The view is inflated against parent for its layout params, but
                                // with attachToRoot false, so the caller attaches the returned
                                // view itself.
                                return Height(
                                    parent.inflater().inflate(
                                        R.layout.item_survey_multiple_choice_view,
                                        parent,
                                        false
                                    ), answerSet
                                )
                            }
                        })
                        it.add(ValueCollectingBehavior(answer) to answerType.ordinal)
                    }
                    CalendarEventApi.AnswerType.WEIGHT -> {
                        viewHolderFactoryMap.putIfAbsent(answerType.ordinal, object : Factory {
                            override fun create(parent: ViewGroup): ViewHolder {
                                return Weight(
                                    parent.inflater().inflate(
                                        R.layout.item_survey_multiple_choice_view,
                                        parent,
                                        false
                                    ), answerSet
                                )
                            }
                        })
                        it.add(ValueCollectingBehavior(answer) to answerType.ordinal)
                    }
                    CalendarEventApi.AnswerType.INT_VALUE -> {
                        viewHolderFactoryMap.putIfAbsent(answerType.ordinal, object : Factory {
                            override fun create(parent: ViewGroup): ViewHolder {
                                return IntValue(
                                    parent.inflater().inflate(
                                        R.layout.item_survey_multiple_choice_view,
                                        parent,
                                        false
                                    ), answerSet
                                )
                            }
                        })
                        it.add(ValueCollectingBehavior(answer) to answerType.ordinal)
                    }
                    CalendarEventApi.AnswerType.TEXT_NO_SPECIAL_CHARS_VALUE -> {
                        viewHolderFactoryMap.putIfAbsent(answerType.ordinal, object : Factory {
                            override fun create(parent: ViewGroup): ViewHolder {
                                return TextValueCollector(
                                    parent.inflater().inflate(
                                        R.layout.item_survey_multiple_choice_view,
                                        parent,
                                        false
                                    ), answerSet
                                )
                            }
                        })
                        // Text answers use NoNotifyValueCollectingBehavior, unlike the height,
                        // weight and integer branches, which use ValueCollectingBehavior.
                        it.add(
                            NoNotifyValueCollectingBehavior(answer) to answerType.ordinal
                        )

                    }
                    else -> {
                        // Any other answer type falls back to the plain AnswerViewHolder paired
                        // with AnswerBehavior.
                        viewHolderFactoryMap.putIfAbsent(answerType.ordinal, object : Factory {
                            override fun create(parent: ViewGroup): ViewHolder {
                                return AnswerViewHolder(
                                    parent.inflater().inflate(
                                        R.layout.item_survey_multiple_choice_view,
                                        parent,
                                        false
                                    ), answerSet
                                )
                            }
                        })
                        it.add(AnswerBehavior(answer) to answerType.ordinal)
                    }
                }
            }
        }
        // This is called only after the loop, so behaviorList already holds an entry for every
        // answer when the answer set is filled.
        fillAnswerSet(answerSet)
    }

}
