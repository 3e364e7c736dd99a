package com.calvirio.resource.strings

import com.calvirio.BuildConfig
import java.util.Locale

object LanguageSupport {
    /**
     * Returns list of locales based on TRANSLATION_ARRAY given in BuildConfig
     */
    fun getAvailableLocales(): List<Locale> {
        return BuildConfig.TRANSLATION_ARRAY.map { Locale.forLanguageTag(it) }
    }

    val availableLocales: List<Locale>
        @JvmName("availableLocales") get() = getAvailableLocales()
}
