/*
 * Picks imperial values under Locale.US and metric values otherwise, and holds short and wide ICU
 * measure formatters for the locale.
 */
package com.calvirio.utils.locale

import android.icu.text.MeasureFormat
import java.util.Locale

class LocaleContext(private val locale: Locale) {
    /**
     * The receiver is the imperial value, so 5.or(8) gives 5 under Locale.US and 8 under any other
     * locale.
     */
    fun <T> T.or(metric: T): T {
        return if (Locale.US == locale) this else metric
    }

    @JvmName("orFor")
    fun <T> or(imperial: T, metric: T): T = imperial.or(metric)

    val shortFormat: MeasureFormat = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)

    val wideFormat: MeasureFormat = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE)
}
