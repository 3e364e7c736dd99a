/*
 * Pairs each axis value, left unchanged, with the suffix "k" as its label.
 */
package com.calvirio.stats.compose

import kotlin.Pair

internal object ComposableSingletonsStatsDetailsKt12KiloFormatter : (Float) -> Pair<Float, String> {
    override fun invoke(value: Float): Pair<Float, String> {
        return value to "k"
    }
}
