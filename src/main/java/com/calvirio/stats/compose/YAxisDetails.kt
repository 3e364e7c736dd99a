package com.calvirio.stats.compose

import androidx.compose.runtime.Composable
import com.calvirio.utils.locale.LocaleContext
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Defaults apply no conversion, no unit label and a scale of 1.
 */
data class YAxisDetails(
    val yValues: List<Float>,
    val yLabel: String = "",
    val yRange: ClosedFloatingPointRange<Float>,
    val conversion: (Double) -> Double = { it },
    val unitLabel: @Composable LocaleContext.() -> String? = { null },
    val scale: Float = 1f
)
