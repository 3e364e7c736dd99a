package com.calvirio.utils

/**
 * Splits version numbers into a list of version components,
 * with each component holding a value and a suffix.
 */
class VersionTokenizer(private val versionString: String) {
    private var position = 0
    private val length: Int = versionString.length
    var number = 0
        private set
    var suffix = ""
        private set

    // Note: Not an override!
    fun moveNext(): Boolean {

        // Reset the state.
        number = 0
        suffix = ""

        // We've reached the end of the string, so there's
        // nothing more to process.
        if (position >= length) {
            return false
        }

        // Write the version number into `number` variable.
        while (position < length) {
            val c = versionString[position]
            // Only leading digits count, and very long digit runs overflow Int silently. Example:
            // "10rc1.2" yields (10, "rc1") then (2, "").
            if (c in '0'..'9') number = number * 10 + (c - '0')
            else break
            position++
        }

        val suffixStart = position
        // Write any remaining chars into the `suffix` variable.
        while (position < length && versionString[position] != '.') position++
        suffix = versionString.substring(suffixStart, position)

        // Skips the dot. After "1." the position reaches the end, so no empty trailing component
        // is produced.
        if (position < length) position++
        return true
    }

}
