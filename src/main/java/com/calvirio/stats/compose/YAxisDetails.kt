/*
 * Holds y-axis settings: tick values, value range, step size and suffix, plus hooks whose defaults
 * leave values unchanged and produce no label.
 */
package com.calvirio.stats.compose

import androidx.compose.runtime.Composable
import com.calvirio.utils.locale.LocaleContext
import kotlin.ranges.ClosedFloatingPointRange

data class YAxisDetails(
    val values: List<Float>,
    val suffix: String = "",
    val range: ClosedFloatingPointRange<Float>,
    val formatValue: (Double) -> Double = { it },
    val formatLabel: @Composable LocaleContext.() -> String? = { null },
    val stepSize: Float = 1f
)
