/*
 * A survey row holder that adds nothing to Choice and passes its view and answer data up.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

class SubItem(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>
) : Choice(
    itemView = itemView,
    answerSet = answerSet
)
