/*
 * Collects the rows of one question: a view type per row with its factory, plus the behavior bound
 * to that row.
 */
package com.calvirio.surveys

import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.utils.inflater

open class QuestionBuilder(val question: CalendarEventApi.Question) {
    internal val viewHolderFactoryMap = mutableMapOf<Int, Factory>()
    internal val behaviorList = mutableListOf<Pair<BehaviorDelegate, Int>>()

    fun addHeading() = apply {
        // The class hash serves as the view type. putIfAbsent keeps the first registered factory.
        viewHolderFactoryMap.putIfAbsent(QuestionHeader::class.hashCode(), object : Factory {
            override fun create(parent: ViewGroup): ViewHolder =
                QuestionHeader(parent.inflater().inflate(R.layout.item_survey_header, parent, false), question)
        })
        // Inserted at index 0 so the header is the first row; its behavior does nothing.
        behaviorList.add(0, BehaviorDelegate { } to (QuestionHeader::class.hashCode()))
    }

    open fun build() = Question(this)

    /**
     * Nothing happens when the question has no stored answers or answerSet holds no value.
     */
    protected fun fillAnswerSet(answerSet: MutableLiveData<AnswerSet>) {
        (question.answers.takeUnless(Map<Int, String?>::isEmpty))?.let { answerValues ->
            answerSet.value?.apply {
                var newSet: AnswerSet? = this
                // Each delegate receives the set returned by the previous one. After a null
                // result, later delegates are skipped.
                for (item in behaviorList) {
                    newSet = newSet?.let { item.first.fillAnswerSet(answerValues, it) }
                }

                if (newSet != null) {
                    // Identity check: the LiveData is set only when some delegate returned a
                    // different object.
                    if (newSet !== answerSet.value)
                        answerSet.value = newSet
                }
            }
        }
    }
}
