/*
 * Supplies the y-axis setup for each PersonaIQ chart: tick values, value range and a label built
 * at composition time, since stringResource is composable. Distance, walking speed and stride
 * length are LocaleContext extensions that hand an imperial and a metric axis to or. The imperial
 * axes rescale metric values with the two conversion lambdas.
 */
package com.calvirio.stats.compose

import android.icu.util.MeasureUnit
import androidx.compose.ui.res.stringResource
import com.calvirio.R
import com.calvirio.surveys.unitLabel
import com.calvirio.utils.locale.LocaleContext

object PIQStatsDetails {

    /**
     * The Float factor widens to Double, so 2 m/s becomes about 6.56 ft/s, inside the 0.4 to 10
     * imperial speed range.
     */
    private val feetPerMeter = { d: Double -> d * 3.28084f }
    /**
     * 3 km converts to about 1.86 miles, so metric distance data fits under the 1 to 3 mile ticks.
     */
    private val milesPerKm = { d: Double -> d * .621371f }

    /**
     * Ticks are in thousands to match the k suffix, while range and stepSize are raw step counts.
     */
    val steps = YAxisDetails(
        values = listOf(2f, 4f, 6f, 8f, 10f),
        suffix = "k",
        range = 800f..10_000f,
        stepSize = 1_000f,
    )

    val kneeRom = YAxisDetails(
        values = listOf(35f, 70f, 105f, 140f),
        suffix = "°",
        range = 14f..140f,
        formatLabel = { unitLabel(wideFormat, MeasureUnit.DEGREE) },
    )

    val cadence = YAxisDetails(
        values = listOf(35f, 70f, 105f, 140f),
        range = 14f..140f,
        formatLabel = { stringResource(R.string.piq_steps_min_stat) },
    )

    // Imperial axis first, metric axis second.
    val LocaleContext.distance: YAxisDetails
        get() = or(
            YAxisDetails(
                values = listOf(1f, 2f, 3f),
                range = 0.3f..3f,
                formatValue = milesPerKm,
                formatLabel = { unitLabel(wideFormat, MeasureUnit.MILE) },
            ),
            YAxisDetails(
                values = listOf(1f, 2f, 3f, 4f),
                range = 0.4f..4f,
                formatLabel = { unitLabel(shortFormat, MeasureUnit.KILOMETER) },
            ),
        )

    val LocaleContext.walkingSpeed: YAxisDetails
        get() = or(
            YAxisDetails(
                values = listOf(2f, 4f, 6f, 8f, 10f),
                range = 0.4f..10f,
                formatValue = feetPerMeter,
                formatLabel = {
                    "${unitLabel(wideFormat, MeasureUnit.FOOT)}/${unitLabel(shortFormat, MeasureUnit.SECOND)}"
                },
            ),
            YAxisDetails(
                values = listOf(1f, 2f, 3f),
                range = 0.4f..3f,
                formatLabel = {
                    "${unitLabel(wideFormat, MeasureUnit.METER)}/${unitLabel(shortFormat, MeasureUnit.SECOND)}"
                },
            ),
        )

    /**
     * The imperial ticks reach 5 ft because the 1.5 m metric top converts to about 4.92 ft.
     */
    val LocaleContext.strideLength: YAxisDetails
        get() = or(
            YAxisDetails(
                values = listOf(1f, 2f, 3f, 4f, 5f),
                range = 0.4f..5f,
                formatValue = feetPerMeter,
                formatLabel = { unitLabel(wideFormat, MeasureUnit.FOOT) },
            ),
            YAxisDetails(
                values = listOf(0.5f, 1f, 1.5f),
                range = 0.3f..1.5f,
                formatLabel = { unitLabel(wideFormat, MeasureUnit.METER) },
            ),
        )
}
