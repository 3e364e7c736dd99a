/*
 * Takes a DateRange and does nothing, for callers ignoring range changes.
 */
package com.calvirio.stats.compose.graph

internal object IgnoreDateRange: Function1<DateRange, Unit> {
    override fun invoke(p1: DateRange) {
    }

}
