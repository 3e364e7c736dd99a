/*
 * Shows one survey question's answers as a checkbox list when `multiple` is true, or as a radio
 * list otherwise, and writes each choice into the question's stored answers. A tap goes to
 * setSelection, which updates the local `state` array and the question, then asks for a rebind.
 * onBindViewHolder draws the icon and colour from that state, and also from answers the question
 * already holds. Answers that allow free text show an input field only while selected, and that
 * text is stored under the answer's id.
 */
package com.calvirio.surveys

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calvirio.R
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.utils.AppHelper

class SurveyMultipleChoiceAdapter(private val question: CalendarEventApi.Question,
                                  private val multiple: Boolean = false
) : RecyclerView.Adapter<SurveyMultipleChoiceAdapter.ViewHolder>() {

    /**
     * One flag per answer, indexed by adapter position; single-choice mode replaces the whole
     * array on each new pick.
     */
    private var state = BooleanArray(question.surveyAnswers.size)

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var answer: TextView = view.findViewById(R.id.surveyMultipleAnswer)
        var icon: ImageView = view.findViewById(R.id.surveyMultipleIcon)
        var freeform: TextInputLayout = view.findViewById(R.id.surveyMultipleFreeform)
        var freeformInput: TextInputEditText = view.findViewById(R.id.surveyMultipleFreeformInput)
        // Kept so a recycled holder can detach the listener that belongs to the answer it showed
        // before.
        var freeformWatcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_survey_multiple_choice_view, parent, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val answer = question.surveyAnswers[position]
        viewHolder.answer.text = answer.name
        viewHolder.itemView.setOnClickListener { setSelection(viewHolder, position) }

        val selected =
            if (multiple) R.drawable.ic_icon_check_selected
            else R.drawable.ic_iconradioselected
        val unselected =
            if (multiple) R.drawable.ic_icon_check_unselected
            else R.drawable.ic_iconradio
        val gone = View.GONE

        // An answer already present in the question counts as selected, and the flag is set so
        // later taps see it as selected.
        if (state[position] || question.answers.containsKey(answer.id)) {
            viewHolder.icon.setImageResource(selected)
            state[position] = true
            viewHolder.answer.setTextColor(
                ContextCompat.getColor(viewHolder.itemView.context, R.color.blue))
        } else {
            viewHolder.icon.setImageResource(unselected)
            viewHolder.answer.setTextColor(
                ContextCompat.getColor(viewHolder.itemView.context, R.color.grey6))
        }

        if (answer.allowOther) {
            viewHolder.freeform.visibility = if (state[position]) View.VISIBLE else gone
            // The old watcher is removed before setText; otherwise setText would fire it and write
            // this text into the previously bound answer's id.
            viewHolder.freeformWatcher?.let { viewHolder.freeformInput.removeTextChangedListener(it) }
            viewHolder.freeformInput.setText(question.answers.getOrDefault(answer.id, ""))
            // This is attached only after setText, so filling the field on bind does not call
            // addAnswer again.
            viewHolder.freeformWatcher = object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    question.addAnswer(answer.id, s?.toString())
                }
            }
            viewHolder.freeformInput.addTextChangedListener(viewHolder.freeformWatcher)
            // Pressing Done also stores the current text and hides the keyboard; other editor
            // actions return false and are not consumed.
            viewHolder.freeformInput.setOnEditorActionListener { view, actionId, event ->
                if (actionId != EditorInfo.IME_ACTION_DONE) false
                else {
                    question.addAnswer(answer.id, view.text?.toString())
                    AppHelper.hideVKB()
                    true
                }
            }
        } else {
            viewHolder.freeform.visibility = gone
        }
    }

    /**
     * Example in single mode with flags [true,false,false]: tapping position 2 resets the flags,
     * clears the answers, sets [false,false,true] and rebinds every row, so the old radio is drawn
     * unselected.
     */
    private fun setSelection(viewHolder: ViewHolder, position: Int) {

        question.surveyAnswers[position].apply {

            if (multiple) {
                // A second tap on a checked box unchecks it, removes its answer and redraws only
                // that row.
                if (state[position]) {
                    state[position] = false
                    question.removeAnswer(id)
                    notifyItemChanged(position)
                    return
                }

            } else {

                // there was already a selection
                if (state[position]) {
                    // Tapping the radio that is already chosen changes nothing and triggers no
                    // redraw.
                    return
                }

                // new selection, cleanup old selection
                state = BooleanArray(question.surveyAnswers.size)
                // Clears the previous single answer before the new one is added below.
                question.clearAnswers()
            }

            state[position] = true
            if (allowOther) {
                // Free-text answers are stored with whatever the field already holds, which may be
                // an empty string.
                viewHolder.freeformInput.text?.toString()?.let { question.addAnswer(id, it) }
            } else {
                question.addAnswer(id)
            }
        }

        // Single mode must rebind all rows because the previously chosen row also changes.
        if (multiple) notifyItemChanged(position)
        else notifyDataSetChanged()
    }

    override fun getItemCount() = question.surveyAnswers.size
}
