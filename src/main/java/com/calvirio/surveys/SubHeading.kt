/*
 * A survey row holder that adds nothing to Information and passes its view and answer data up.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

class SubHeading(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>,
) : Information(
    itemView = itemView,
    answerSet = answerSet,
)
