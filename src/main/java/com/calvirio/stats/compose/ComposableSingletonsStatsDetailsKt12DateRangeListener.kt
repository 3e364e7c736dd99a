/*
 * Ignores every DateRange it receives, so range changes trigger nothing.
 */
package com.calvirio.stats.compose

import com.calvirio.stats.compose.graph.DateRange

internal object ComposableSingletonsStatsDetailsKt12DateRangeListener : (DateRange) -> Unit {
    override fun invoke(it: DateRange) {}
}
