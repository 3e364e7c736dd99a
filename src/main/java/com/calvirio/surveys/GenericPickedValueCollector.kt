/*
 * Binds a survey answer to a text field that opens the number picker dialog, bounded by the
 * answer's range, when clicked. The picked number is then written back into the shared answer set.
 */
package com.calvirio.surveys

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.utils.setOnDebounceClickListener

sealed class GenericPickedValueCollector(
    itemView: View,
    answerSet: MutableLiveData<AnswerSet>,
) : PickedValueCollector(
    itemView,
    answerSet
) {

    override fun onBind(behavior: ValueCollectingBehavior) {
        super.onBind(behavior)
        val answer: CalendarEventApi.Answer = behavior.answer
        freeformInput.setText(answerSet.value?.get(answer.id)?.value)
        freeformInput.setOnDebounceClickListener {
            val hostFragment = it.findFragment<Fragment>()
            // The listener is registered on the same child fragment manager the dialog is shown
            // on, so the dialog's result reaches it. Registering again on each click replaces the
            // earlier listener for this key.
            hostFragment.childFragmentManager.setFragmentResultListener(
                FormattedValuePickerFragment.RESULT_KEY,
                hostFragment,
            ) { _, result ->
                val largeValue =
                    with(FormattedValuePickerFragment) { result.largeValue }.toString()
                answerSet.value = behavior.updateAnswer(answerSet.value, largeValue)
                // TODO Support for objects with a small value.
            }
            val freeformDialog = FormattedValuePickerFragment()
            // A null range returns before the dialog is shown, but the listener stays registered.
            // A stored answer of "12" becomes the default 12; with no stored answer, range.default
            // is used.
            val largeValueArgs = answer.range?.let { range ->
                FormattedValuePickerFragment.largeArguments(
                    min = range.min,
                    max = range.max,
                    default = answerSet.value?.get(answer.id)?.value?.toInt() ?: range.default,
                    unitLabel = null
                )
            } ?: return@setOnDebounceClickListener
            freeformDialog.arguments = largeValueArgs
            freeformDialog.show(
                hostFragment.childFragmentManager,
                null
            )
        }
    }

}
