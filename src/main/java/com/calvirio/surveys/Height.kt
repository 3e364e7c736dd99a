/*
 * Binds a height answer row that shows a read-only formatted height and, when tapped, opens a
 * FormattedValuePickerFragment to change it. The stored answer is a string of millimetres. If the
 * format locale equals Locale.US, the height is shown and picked as feet plus inches; any other
 * locale uses whole centimetres. The picker's result arrives through a listener on the host
 * fragment's child manager, which reformats the field and writes the converted millimetres back
 * into answerSet.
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
import com.calvirio.utils.setOnDebounceClickListener
import java.util.Locale
import kotlin.math.roundToInt

class Height(itemView: View, answerSet: MutableLiveData<AnswerSet>) : PickedValueCollector(itemView, answerSet) {
    override fun onBind(behavior: ValueCollectingBehavior) {
        super.onBind(behavior)

        // Locale.US gets a two-part feet-and-inches measure; every other locale shows only large
        // as centimetres and ignores small.
        fun formatHeight(f: MeasureFormat, locale: Locale, large: Int, small: Int) =
            when (locale) {
                Locale.US -> f.formatMeasures(Measure(large, MeasureUnit.FOOT), Measure(small, MeasureUnit.INCH))
                else -> f.formatMeasures(Measure(large, MeasureUnit.CENTIMETER))
            }

        // Reads this answer's stored millimetre string and splits it into feet and inches. A
        // missing answer or non-integer text gives null; for example, "1778" gives 5 to 10.
        fun getUSHeight(picker: Height, answer: CalendarEventApi.Answer) =
            picker.answerSet.value
                ?.get(answer.id)
                ?.value
                ?.toIntOrNull()
                ?.let { mm ->
                    mm.toFeet() to mm.toInches()
                }

        // Integer division truncates millimetres to centimetres, so "1785" gives 178 to 0; the
        // second slot is only a placeholder.
        fun getNonUSHeight(picker: Height, answer: CalendarEventApi.Answer) =
            picker.answerSet.value
                ?.get(answer.id)
                ?.value
                ?.toIntOrNull()
                ?.let { mm -> val cm = mm / 10; cm to 0 }

        val answer = behavior.answer
        // The format category decides both the display units and the conversion back to
        // millimetres.
        val locale = Locale.getDefault(Locale.Category.FORMAT)
        val measureFormat = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)
        val height = when (locale) {
            Locale.US -> getUSHeight(this, answer)
            else -> getNonUSHeight(this, answer)
        }
        // With no parsable stored answer, the field is cleared instead of showing the range
        // default.
        freeformInput.setText(height?.let {
            formatHeight(measureFormat, locale, it.first, it.second)
        })

        freeformInput.setOnDebounceClickListener { v ->
            val hostFragment = v.findFragment<Fragment>()

            // Registered again on each tap before the picker opens and tied to the host fragment's
            // lifecycle. A later registration under the same key replaces the earlier one.
            hostFragment.childFragmentManager.setFragmentResultListener(FormattedValuePickerFragment.RESULT_KEY, hostFragment) { _, bundle ->
                freeformInput.setText(formatHeight(measureFormat, locale, FormattedValuePickerFragment.getLargeValue(bundle), FormattedValuePickerFragment.getSmallValue(bundle)))
                val newValue = when (locale) {
                    // Feet and inches become total inches, then rounded millimetres: 5 ft 10 in
                    // gives 70 × 25.4 = 1778. Centimetres are multiplied by 10, so a picked 178 is
                    // stored as 1780.
                    Locale.US -> (((FormattedValuePickerFragment.getLargeValue(bundle) * 12) + FormattedValuePickerFragment.getSmallValue(bundle)) * MM_PER_INCH).roundToInt()
                    else -> FormattedValuePickerFragment.getLargeValue(bundle) * 10
                }
                // The answer is rebuilt from the current set, and assigning it notifies
                // answerSet's observers.
                answerSet.value = behavior.updateAnswer(answerSet.value, newValue.toString())
            }

            val fragment = FormattedValuePickerFragment()
            // With no range on the answer, the picker gets no arguments and is not shown.
            fragment.arguments =
                answer.range?.let { range ->
                    when (locale) {
                        Locale.US -> {
                            val usHeight = getUSHeight(this@Height, answer) // null if no answer
                            FormattedValuePickerFragment.largeArguments(
                                range.min.toFeet(),
                                range.max.toFeet(),
                                usHeight?.first ?: range.default?.toFeet(),
                                unitLabel(measureFormat, MeasureUnit.FOOT)
                            )
                                .apply {
                                    // The inch picker always spans 0 to 11, and its arguments are
                                    // merged into the same bundle as the feet arguments.
                                    putAll(
                                        FormattedValuePickerFragment.smallArguments(
                                            0, 11,
                                            usHeight?.second ?: range.default?.toInches(),
                                            unitLabel(measureFormat, MeasureUnit.INCH)
                                        )
                                    )
                                }
                        }
                        else -> {
                            val nonUSHeight = getNonUSHeight(this@Height, answer) // null if no answer
                            // Range bounds are in millimetres and are truncated to centimetres
                            // here.
                            FormattedValuePickerFragment.largeArguments(
                                range.min / 10,
                                range.max / 10,
                                nonUSHeight?.first ?: range.default?.div(10),
                                unitLabel(measureFormat, MeasureUnit.CENTIMETER)
                            )
                        }
                    }
                }

            if (fragment.arguments != null) fragment.show(hostFragment.childFragmentManager, null)
        }
    }

    companion object {
        const val MM_PER_INCH = 25.4

        /**
         * Both helpers round total inches first, so they agree: 1765 mm is 69.49 in, which rounds
         * to 69 and gives 5 ft 9 in.
         */
        fun Int.toInches(): Int = (this / MM_PER_INCH).roundToInt() % 12
        fun Int.toFeet(): Int = (this / MM_PER_INCH).roundToInt() / 12
    }
}
