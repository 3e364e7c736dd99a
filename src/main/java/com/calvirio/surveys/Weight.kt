/*
 * Binds a weight answer stored as grams. It is shown and picked in pounds when the format locale
 * equals Locale.US, and in kilograms otherwise. The stored value is restored into the field; a tap
 * opens a picker bounded by the answer's range in the display unit, and its result is formatted
 * into the field and written back as grams.
 */
package com.calvirio.surveys

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.MutableLiveData
import com.calvirio.network.calendar.CalendarEventApi
import com.calvirio.surveys.FormattedValuePickerFragment.Companion.getLargeValue
import com.calvirio.surveys.FormattedValuePickerFragment.Companion.largeArguments
import com.calvirio.utils.setOnDebounceClickListener
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Weight Input
 */
class Weight(itemView: View, answerSet: MutableLiveData<AnswerSet>) : PickedValueCollector(itemView, answerSet) {

    override fun onBind(behavior: ValueCollectingBehavior) {
        super.onBind(behavior)

        val answer = behavior.answer
        val locale = Locale.getDefault(Locale.Category.FORMAT)
        val format = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)

        // A stored 2000 restores as 2000 / 453.592 = 4.41 → 4 lb, or as 2000 / 1000 = 2 kg;
        // integer division also turns 2500 into 2 kg.
        val restoredValue = if (locale == Locale.US) restoreUSWeight(answer) else restoreNonUSWeight(answer)

        freeformInput.setText(restoredValue?.let { formatWeight(format, locale, it) })

        freeformInput.setOnDebounceClickListener {
            val fragment = it.findFragment<Fragment>()

            // Registered on every tap under the same key, replacing the previous listener for it,
            // and tied to the fragment's lifecycle.
            fragment.childFragmentManager.setFragmentResultListener(FormattedValuePickerFragment.RESULT_KEY, fragment) { _, result ->
                freeformInput.setText(formatWeight(format, locale, result.getLargeValue()))

                // Always save as grams
                val pick = if (locale == Locale.US) (result.getLargeValue() * gramToPounds).roundToInt() else result.getLargeValue() * gramToKgScale

                // The pick is in grams: 4 lb gives 4 × 453.592 = 1814.368 → 1814, so 2000 g shown
                // as 4 lb and picked again is saved as 1814 g; kilograms multiply by 1000 exactly.
                answerSet.value = behavior.updateAnswer(answerSet.value, pick.toString())
            }

            FormattedValuePickerFragment().apply {
                // Without a range the picker gets no arguments and is not shown.
                arguments = behavior.answer.range?.let {
                    if (locale == Locale.US) {
                        // The default is the stored value in pounds, or else the range default
                        // converted the same way.
                        largeArguments(toPounds(it.min), toPounds(it.max), restoreUSWeight(answer) ?: it.default?.let { value -> toPounds(value) }, unitLabel(format, MeasureUnit.POUND))
                    } else {
                        largeArguments(min = toKilos(it.min), max = toKilos(it.max),
                            default = restoreNonUSWeight(answer) ?: it.default?.let { value -> toKilos(value) },
                            unitLabel = unitLabel(format, MeasureUnit.KILOGRAM))
                    }
                }
            }.takeIf { it.arguments != null }?.show(fragment.childFragmentManager, null)
        }
    }

    private fun formatWeight(format: MeasureFormat, locale: Locale, value: Int) =
        (if (locale == Locale.US) format.formatMeasures(Measure(value, MeasureUnit.POUND)) else format.formatMeasures(Measure(value, MeasureUnit.KILOGRAM)))

    private fun toPounds(value: Int) = (value / gramToPounds).roundToInt()
    private fun toKilos(value: Int) = value / gramToKgScale

    /**
     * Stored text that is not an integer restores nothing, so the field is left empty and the
     * picker falls back to the range default.
     */
    private fun restoreUSWeight(answer: CalendarEventApi.Answer) = answerSet.value?.get(answer.id)?.value?.toIntOrNull()?.let { toPounds(it) }
    private fun restoreNonUSWeight(answer: CalendarEventApi.Answer) = answerSet.value?.get(answer.id)?.value?.toIntOrNull()?.let { toKilos(it) }

    companion object {
        const val gramToKgScale = 1000
        const val gramToPounds = 453.592
    }
}
