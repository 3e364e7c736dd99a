/*
 * Row view holder for one survey answer. It looks up the text and icon views once, then binds an
 * AnswerBehavior by showing its name decoded from escaped HTML. Behaviors read and update the
 * shared answerSet LiveData.
 */
package com.calvirio.surveys

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.utils.AppHelper

open class AnswerViewHolder(itemView: View, val answerSet: MutableLiveData<AnswerSet>)
    : ViewHolder(itemView) {

    internal val answerText: TextView = itemView.findViewById(R.id.surveyMultipleAnswer)
    internal val icon: ImageView = itemView.findViewById(R.id.surveyMultipleIcon)

    /**
     * The base binding runs first, then the cast; a delegate that is not an AnswerBehavior throws.
     */
    final override fun onBind(behaviorDelegate: BehaviorDelegate) {
        super.onBind(behaviorDelegate)
        onBind(behaviorDelegate as AnswerBehavior)
    }

    open fun onBind(answerBehavior: AnswerBehavior) {
        answerText.text = AppHelper.fromEscapedHtml(answerBehavior.answer.name)
    }
}
