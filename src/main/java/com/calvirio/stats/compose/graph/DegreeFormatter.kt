/*
 * Pairs each number with a degree sign, leaving the value itself unchanged.
 */
package com.calvirio.stats.compose.graph

internal object DegreeFormatter: Function1<Float, Pair<Float, String>> {
    override fun invoke(it: Float): Pair<Float, String> {
        return it to "°"
    }
}
