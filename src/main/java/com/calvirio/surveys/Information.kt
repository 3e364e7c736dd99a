/*
 * Answer rows that show only content and always hide the icon after the base bind.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

sealed class Information(itemView: View, answerSet: MutableLiveData<AnswerSet>) :
    AnswerViewHolder(itemView, answerSet) {
    override fun onBind(answerBehavior: AnswerBehavior) {
        super.onBind(answerBehavior)
        icon.visibility = View.GONE
    }
}
