/*
 * Renders a survey heading as an information row whose answer text is made bold after the base
 * binding runs.
 */
package com.calvirio.surveys

import android.graphics.Typeface
import android.view.View
import androidx.lifecycle.MutableLiveData

class Heading constructor(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>
) : Information(
    itemView,
    answerSet
) {

    override fun onBind(answerBehavior: AnswerBehavior) {
        super.onBind(answerBehavior)
        answerText.setTypeface(
            answerText.typeface,
            Typeface.BOLD
        )
    }

}
