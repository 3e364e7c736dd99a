/*
 * Base holder for value answers: it looks up the freeform layout, which may be absent, and its
 * input field. After the base binding it passes the behavior on as a ValueCollectingBehavior, so
 * any other behavior fails the cast.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calvirio.R

abstract class ValueCollector(itemView: View, answerSet: MutableLiveData<AnswerSet>) : AnswerViewHolder(itemView, answerSet) {

    internal val freeform: TextInputLayout? = itemView.findViewById(R.id.surveyMultipleFreeform)
    protected val freeformInput: TextInputEditText = itemView.findViewById(R.id.surveyMultipleFreeformInput)

    final override fun onBind(answerBehavior: AnswerBehavior) {
        super.onBind(answerBehavior)
        onBind(answerBehavior as ValueCollectingBehavior)
    }

    abstract fun onBind(behavior: ValueCollectingBehavior)
}
