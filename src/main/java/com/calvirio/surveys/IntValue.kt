package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

/**
 * A generic picked-value collector.
 */
class IntValue(itemView: View, answerSet: MutableLiveData<AnswerSet>) : GenericPickedValueCollector(itemView, answerSet)
