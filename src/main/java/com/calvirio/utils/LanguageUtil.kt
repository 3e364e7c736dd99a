/*
 * Builds display strings from person and locale data. It formats full names with an optional
 * prefix and suffix, putting the family name first for Locale.JAPAN. It also makes flag emoji from
 * two-letter country codes and "language (country)" labels. The CareTeamMember extension passes
 * its fields to the same name formatter.
 */
package com.calvirio.utils

import com.calvirio.network.clinician.CareTeamMember
import java.util.Locale

object LanguageUtil {

    // Names

    /**
     * Format the name based on local preferences
     * Is there a language-specific version of that?
     * @return Full name
     */

    @JvmOverloads
    fun formatName(firstName: String?, lastName: String?, prefix: String? = null, suffix: String? = null, locale: Locale = Locale.getDefault()): String {
        // When the helper yields null, the result is an empty string. Example: prefix "Dr", first
        // "First", last "Last", suffix "MD" gives "Dr First Last, MD", or "Dr Last First MD" for
        // Locale.JAPAN.
        return AppHelper.ifNotNull(firstName, lastName) { firstNameNotNull, lastNameNotNull ->
            StringBuilder().apply {
                prefix.takeUnlessNullOrEmpty()?.also {
                    append("$it ")
                }

                if (locale == Locale.JAPAN) {
                    append(lastNameNotNull)
                            .append(" $firstNameNotNull")
                            .apply {
                                suffix.takeUnlessNullOrEmpty()?.let { append(" $it") }
                            }
                } else {
                    append(firstNameNotNull)
                            .append(" $lastNameNotNull")
                            .apply {
                                suffix.takeUnlessNullOrEmpty()?.let { append(", $it") }
                            }
                }
            }.toString()
        } ?: ""
    }

    /**
     * Format the name based on local preferences
     * Is there a language-specific version of that?
     * @return Full name
     */
    fun CareTeamMember.formatName(): String = formatName(firstName, lastName, prefix, suffix)

    /**
     * The literal text "null" also counts as absent, so a stringified null prefix or suffix is
     * dropped.
     */
    private fun String?.takeUnlessNullOrEmpty() = takeUnless { it.isNullOrEmpty() || it == "null" }

    fun getFlagEmojiForCountryCode(country: String): String {
        // Shifts an uppercase A–Z letter onto the Unicode regional indicator symbols. For "US",
        // 0x55 - 0x41 + 0x1F1E6 gives 0x1F1FA, and then 0x1F1F8, which together render as a flag.
        // At least two characters are required.
        val firstLetter = Character.codePointAt(country, 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(country, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    }

    fun Locale.getSelectionString(): String = getDisplayLanguage(this) + " (${getDisplayCountry(this)})"

    @JvmName("getSelectionStringOf")
    fun getSelectionString(locale: Locale) = locale.getSelectionString()
}
