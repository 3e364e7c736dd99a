/*
 * Binds like Information, then italicizes the answer text.
 */
package com.calvirio.surveys

import android.graphics.Typeface
import android.view.View
import androidx.lifecycle.MutableLiveData

class Footer constructor(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>
) : Information(itemView, answerSet) {
    override fun onBind(answerBehavior: AnswerBehavior) {
        super.onBind(answerBehavior)
        // This runs after super.onBind, so the typeface left by the base binding is the one made
        // italic.
        answerText.setTypeface(answerText.typeface, Typeface.ITALIC)
    }
}
