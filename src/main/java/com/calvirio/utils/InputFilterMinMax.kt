/*
 * Input filter that accepts an edit only when the resulting text parses as an Int inside the
 * range, with min and max in either order, or could still reach it if more digits are typed.
 * Rejecting returns an empty string; returning null lets the edit stand.
 */
package com.calvirio.utils

import android.text.InputFilter
import android.text.Spanned

class InputFilterMinMax(var min: Int, var max : Int) : InputFilter {

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart : Int, dend : Int): CharSequence? {
        try {
            // Reject leading zeros
            if(source.toString() == "0" && dstart == 0 && (dest?.length ?: 0) > 0)
                return ""
            // Once the field holds just "0", nothing can be typed after it.
            if((dest?.toString() == "0" && dstart != 0))
                return ""
            // Splices the source into dest to build the prospective text; a non-numeric or
            // overflowing result throws and is rejected.
            val newVal: Int = (dest?.subSequence(0, dstart).toString() + source + dest?.subSequence(dend, dest.length)
                    ).toInt()
            if (isInRange(min, max, newVal) || canGrowIntoRange(min, max, newVal)) return null
        } catch (nfe: NumberFormatException) { }
        return ""
    }

    private fun isInRange(a: Int, b: Int, c: Int): Boolean {
        return if (b > a) c in a..b else c in b..a
    }

    // True when appending further digits to c can still produce a value within the range.
    private fun canGrowIntoRange(a: Int, b: Int, c: Int): Boolean {
        // Zero and negative partial values are never treated as growable.
        if (c <= 0) return false
        val lo = minOf(a, b).toLong()
        val hi = maxOf(a, b).toLong()
        var low = c.toLong()
        var span = 1L
        // Example: range 100..500 with c = 3 checks 3, then 30..39, then 300..399, which reaches
        // 100 and returns true; c = 6 stops once 600 exceeds 500.
        while (low <= hi) {
            if (low + span - 1 >= lo) return true
            low *= 10
            span *= 10
        }
        return false
    }
}
