package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

/**
 * A Choice row, with null as the third argument.
 */
class Item(itemView: View, answerSet: MutableLiveData<AnswerSet>) : Choice(itemView, answerSet, null)
