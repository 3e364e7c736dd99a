/*
 * A sealed answer view holder, so its subclasses must stay in this package and module.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData

sealed class Choice(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>
) : AnswerViewHolder(itemView, answerSet)
