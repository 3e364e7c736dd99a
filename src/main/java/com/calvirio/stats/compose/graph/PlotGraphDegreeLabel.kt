/*
 * Private function object returning the input float unchanged, paired with a degree-sign label.
 */
package com.calvirio.stats.compose.graph

private object PlotGraphDegreeLabel : (Float) -> Pair<Float, String> {
    override fun invoke(v: Float): Pair<Float, String> {
        return v to "°"
    }
}
