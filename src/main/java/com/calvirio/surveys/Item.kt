package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

/**
 * A Choice row.
 */
class Item(itemView: View, answerSet: MutableLiveData<AnswerSet>) : Choice(itemView, answerSet)
