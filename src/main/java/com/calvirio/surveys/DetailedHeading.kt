/*
 * Choice view holder that collapses its extra-content panel on every bind.
 */
package com.calvirio.surveys

import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.MutableLiveData
import com.calvirio.R

class DetailedHeading constructor(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>
) : Choice(itemView, answerSet) {

    override fun onBind(answerBehavior: AnswerBehavior) {
        // The panel is hidden before super.onBind so each bind starts collapsed and a view bound
        // earlier does not keep it shown.
        itemView.findViewById<LinearLayout>(R.id.extraContent)?.visibility = View.GONE
        super.onBind(answerBehavior)
    }

    val extraContent: LinearLayout = itemView.findViewById(R.id.extraContent)
    val errorGroup: Group = itemView.findViewById(R.id.errorGroup)
}
