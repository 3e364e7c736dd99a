/*
 * Pairs each axis value, left unchanged, with the degree sign as its suffix.
 */
package com.calvirio.stats.compose

import kotlin.Pair

internal object ComposableSingletonsStatsDetailsKt5DegreeFormatter : (Float) -> Pair<Float, String> {
    override fun invoke(value: Float): Pair<Float, String> {
        return value to "\u00B0"
    }
}
