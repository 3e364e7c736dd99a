/*
 * Binds a free-text answer: it hides the answer label and icon, shows the text field with the
 * answer name as hint, and restores the stored value. It then writes every edit, and the Done
 * action, into the shared answerSet after a length check.
 */
package com.calvirio.surveys

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.utils.AppHelper

/**
 * Text input
 */
class TextValueCollector(itemView: View, answerSet: MutableLiveData<AnswerSet>) : ValueCollector(itemView, answerSet) {
    /**
     * Kept so a rebound holder removes its previous watcher first; otherwise edits would also be
     * written under the earlier answer's id.
     */
    private var textWatcher: TextWatcher? = null

    override fun onBind(behavior: ValueCollectingBehavior) {

        val answer = behavior.answer

        answerText.visibility = View.GONE
        icon.visibility = View.GONE

        freeform?.apply {
            visibility = View.VISIBLE
            hint = AppHelper.fromEscapedHtml(answer.name)
        }

        freeformInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        textWatcher?.let { freeformInput.removeTextChangedListener(it) }
        // Restored before the watcher is attached, so restoring does not validate or write. An
        // answer marked invalid restores no text.
        freeformInput.setText(answerSet.value?.get(answer.id)?.value?.takeUnless { it == Answer.Invalid.value })
        textWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                validateAndAddAnswer(freeformInput, answer, s?.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        }.also { freeformInput.addTextChangedListener(it) }

        // Done checks the current text again and hides the keyboard; returning false leaves other
        // actions to their default handling.
        freeformInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateAndAddAnswer(v as TextView, answer, v.text?.toString())
                AppHelper.hideVKB()
                true
            } else {
                false
            }
        }
    }

    /**
     * Length is checked inclusively: with a 1..5 range, "" (or null, counted as 0) is rejected and
     * "abcde" accepted. A rejected input shows an error and marks the stored answer invalid.
     */
    private fun validateAndAddAnswer(view: TextView, answer: CalendarEventApi.Answer, input: String?) {
        // Cleared first so a corrected input drops the previous message.
        view.error = null
        val outsideRange = answer.range?.let { range ->
            val inputLen = input?.length ?: 0
            inputLen !in range.min..range.max
        } ?: false

        if (outsideRange) {
            view.error = view.resources.getString(R.string.survey_range_invalid)
            // When answerSet holds no value, set is never called and the value stays null, so
            // nothing is stored.
            answerSet.value = answerSet.value?.set(answer.id, Answer.Invalid)
        } else {
            answerSet.value = answerSet.value?.set(answer.id, Answer.Simple(input))
        }
    }
}
