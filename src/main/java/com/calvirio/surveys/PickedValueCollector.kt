/*
 * Base binding for collectors whose value comes from a picker rather than typing. It hides the
 * answer text and icon, shows the freeform field with the answer name as hint, and stops touch
 * focus on both the wrapper and the input.
 */
package com.calvirio.surveys

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.calvirio.utils.AppHelper

open class PickedValueCollector(itemView: View, answerSet: MutableLiveData<AnswerSet>) : ValueCollector(itemView, answerSet) {
    override fun onBind(behavior: ValueCollectingBehavior) {
        answerText.visibility = View.GONE
        icon.visibility = View.GONE
        freeform?.apply {
            visibility = View.VISIBLE
            hint = AppHelper.fromEscapedHtml(behavior.answer.name)
            isFocusableInTouchMode = false
        }
        // Without touch focus, a tap goes to click listeners instead of opening the keyboard.
        freeformInput.isFocusableInTouchMode = false
    }
}
