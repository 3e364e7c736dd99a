/*
 * Shows a dialog with one or two number wheels and hands the picked numbers back through the
 * fragment result API. Callers build arguments with largeArguments and smallArguments. The lazy
 * fields read those arguments when onCreateDialog builds the view. Pressing OK posts a bundle
 * under RESULT_KEY, which listeners read with the largeValue and smallValue extensions.
 */
package com.calvirio.surveys

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.calvirio.R

class FormattedValuePickerFragment : DialogFragment() {
    companion object {
        /**
         * The large and small key sets differ, so both can go in one arguments bundle.
         */
        const val ARGS_LARGE_MIN = "LargeMin"
        const val ARGS_LARGE_MAX = "LargeMax"
        const val ARGS_LARGE_DEFAULT = "LargeDefault"
        const val ARGS_LARGE_UNITS = "LargeUnits"
        const val ARGS_SMALL_MIN = "SmallMin"
        const val ARGS_SMALL_MAX = "SmallMax"
        const val ARGS_SMALL_DEFAULT = "SmallDefault"
        const val ARGS_SMALL_UNITS = "SmallUnits"

        const val RESULT_KEY = "ValuePickerResult"
        const val RESULT_LARGE_VALUE = "LargeValue"
        const val RESULT_SMALL_VALUE = "SmallValue"

        /**
         * A key that is missing or holds null reads as 0, as the small value does when its wheel
         * was hidden.
         */
        val Bundle.largeValue: Int get() = getInt(RESULT_LARGE_VALUE)

        val Bundle.smallValue: Int get() = getInt(RESULT_SMALL_VALUE)

        /**
         * The JvmName annotations are needed because these functions and the property getters
         * would otherwise all compile to static methods taking one Bundle, which clash on the JVM.
         */
        @JvmName("largeValueOf") fun getLargeValue(bundle: Bundle) = bundle.largeValue
        @JvmName("smallValueOf") fun getSmallValue(bundle: Bundle) = bundle.smallValue
        @JvmName("bundleLargeValue") fun Bundle.getLargeValue() = largeValue

        /**
         * A null default is stored as a null entry, which the lazy default field later reads as 0.
         */
        fun largeArguments(
            min: Int, max: Int, default: Int?, unitLabel: String?
        ) = bundleOf(
            ARGS_LARGE_MIN to min,
            ARGS_LARGE_MAX to max,
            ARGS_LARGE_DEFAULT to default,
            ARGS_LARGE_UNITS to unitLabel
        )

        fun smallArguments(
            min: Int, max: Int, default: Int?, unitLabel: String?
        ) = bundleOf(
            ARGS_SMALL_MIN to min,
            ARGS_SMALL_MAX to max,
            ARGS_SMALL_DEFAULT to default,
            ARGS_SMALL_UNITS to unitLabel
        )
    }

    /**
     * Runs before the dialog is created, so the dialog gets the alert theme with no title bar.
     */
    init {
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_Alert)
    }

    /**
     * These are lazy so the arguments are read only once onCreateDialog needs them; reading before
     * arguments are set throws from requireArguments.
     */
    private val largeMin by lazy { requireArguments().getInt(ARGS_LARGE_MIN) }
    private val largeMax by lazy { requireArguments().getInt(ARGS_LARGE_MAX) }
    private val largeDefault by lazy { requireArguments().getInt(ARGS_LARGE_DEFAULT) }
    private val largeUnits by lazy { requireArguments().getString(ARGS_LARGE_UNITS).orEmpty() }

    private val smallMin by lazy { requireArguments().getInt(ARGS_SMALL_MIN) }
    private val smallMax by lazy { requireArguments().getInt(ARGS_SMALL_MAX) }
    private val smallDefault by lazy { requireArguments().getInt(ARGS_SMALL_DEFAULT) }
    private val smallUnits by lazy { requireArguments().getString(ARGS_SMALL_UNITS).orEmpty() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        val valuePickerView = inflater.inflate(
            R.layout.fragment_survey_value_picker, null
        )

        val largeValuePicker: NumberPicker = valuePickerView.findViewById(R.id.largeValue)
        // An empty unit label sets no formatter, so the wheel shows bare numbers; with "kg", the
        // value 70 shows as "70 kg".
        val unitSuffix = largeUnits.ifEmpty { null }
        unitSuffix?.let { unit ->
            largeValuePicker.setFormatter { value -> "$value $unit" }
        }
        largeValuePicker.maxValue = largeMax
        largeValuePicker.minValue = largeMin
        largeValuePicker.value = largeDefault
        largeValuePicker.wrapSelectorWheel = smallUnits.isNotEmpty()

        // The small picker is only shown (and configured) when small units are given
        val smallValuePicker = valuePickerView.findViewById<NumberPicker>(R.id.smallValue).apply {
            // When the wheel is hidden, smallValuePicker is null and the result carries null for
            // the small value.
            visibility = if (smallUnits.isNotEmpty()) View.VISIBLE else View.GONE
        }.takeIf { it.visibility == View.VISIBLE }?.apply {
            setFormatter { value -> "$value $smallUnits" }
            maxValue = smallMax
            minValue = smallMin
            value = smallDefault
        }

        return AlertDialog.Builder(requireContext())
            .setView(valuePickerView)
            .setPositiveButton(R.string.gen_okay) { _, _ ->
                setFragmentResult(
                    RESULT_KEY, bundleOf(
                        RESULT_LARGE_VALUE to largeValuePicker.value,
                        RESULT_SMALL_VALUE to smallValuePicker?.value
                    )
                )
            }
            .setNegativeButton(R.string.messages_camera_cancel) { _, _ -> /* Just close dialog */ }
            .create()
    }
}
