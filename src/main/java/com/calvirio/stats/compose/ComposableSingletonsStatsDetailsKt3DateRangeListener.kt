/*
 * Discards each DateRange it receives, so range changes have no effect.
 */
package com.calvirio.stats.compose

import com.calvirio.stats.compose.graph.DateRange

internal object ComposableSingletonsStatsDetailsKt3DateRangeListener : (DateRange) -> Unit {
    override fun invoke(it: DateRange) {}
}
