/*
 * View holder that fills the question heading once, when it is created, rather than on each bind.
 */
package com.calvirio.surveys

import android.view.View
import com.calvirio.network.calendar.CalendarEventApi

class QuestionHeader(itemView: View, question: CalendarEventApi.Question) : ViewHolder(itemView) {
    init {
        itemView.bindQuestionHeading(question)
    }
}
