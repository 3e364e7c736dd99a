package com.calvirio.utils

import java.util.Comparator

/**
 * Orders dotted version strings. Arguments are cast to String, so other types or null throw.
 * Examples: "1.10" > "1.9", "1.2" == "1.2.0", "1.0" > "1.0b".
 */
class VersionComparator : Comparator<Any?> {
    /**
     * An overload taking two arguments, not an override of Object.equals.
     */
    fun equals(a: Any?, b: Any?): Boolean {
        return compare(a, b) == 0
    }

    override fun compare(a: Any?, b: Any?): Int {
        val va = VersionTokenizer(a as String)
        val vb = VersionTokenizer(b as String)

        while (va.moveNext()) {
            if (!vb.moveNext()) {
                // b has run out of components, so a is greater unless the rest of a is only zeros.
                do {
                    // Skip through any remaining zeros in a.
                    if (va.number != 0 || !va.suffix.isEmpty()) {
                        return 1
                    }
                } while (va.moveNext())
                // a has only zeros after. So they are equal!
                return 0
            }

            val na = va.number
            val sa = va.suffix
            val nb = vb.number
            val sb = vb.suffix

            if (na < nb) return -1
            if (na > nb) return 1

            // Only one set of versions has no suffix, so that set is greater.
            if (sa.isEmpty() xor sb.isEmpty()) return if (sa.isEmpty()) 1 else -1

            // Suffixes with equal numbers compare lexicographically, so "1rc" > "1beta".
            val strcmp = sa.compareTo(sb)
            if (strcmp != 0) return strcmp
        }
        // We ran out of subversions for a. If b has some remaining,
        // a is lesser unless they are only zeros.
        if (vb.moveNext()) {
            do {
                // Skip through any remaining zeros in b.
                if (vb.number != 0 || vb.suffix.isNotEmpty()) {
                    return -1
                }
            } while (vb.moveNext())
            // b has only zeros after. So, they are equal!
        }
        return 0
    }
}
