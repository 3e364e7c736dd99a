/*
 * Choice view holder that adds nothing, binding exactly as Choice does.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

class ExclusiveNone constructor(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>
) : Choice(itemView, answerSet)
