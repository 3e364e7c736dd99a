/*
 * Gson result holding the list of languages parsed from the languages JSON field.
 */
package com.calvirio.network.config

import com.google.gson.annotations.SerializedName

data class LanguageResult(
        @SerializedName("languages")
        val languagesList: List<Language>
)
