/*
 * A survey row holder that adds nothing to GenericPickedValueCollector and only forwards its view
 * and answer data.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

class SubIntValue(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>,
) : GenericPickedValueCollector(
    itemView = itemView,
    answerSet = answerSet
)
