/*
 * Holds a start and end Date that shift together by whole weeks. LocalDate inputs become midnight
 * in the system time zone.
 */
package com.calvirio.stats.compose.graph

import com.calvirio.utils.DateHelper
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

data class DateRange(val start: Date, val end: Date) {

    constructor(from: LocalDate, to: LocalDate) : this(from.asDate(), to.asDate())

    fun previousWeek(): DateRange =
        copy(start = start.plusDays(-WEEK), end = end.plusDays(-WEEK))

    fun nextWeek(): DateRange =
        copy(start = start.plusDays(WEEK), end = end.plusDays(WEEK))

    companion object {
        const val WEEK = 7
        // This is computed once on first access and then cached, so it keeps that week even if the
        // app runs into the next one.
        val currentWeek: DateRange by lazy {
            DateHelper.firstDayOfWeek(null).let { DateRange(it.time, DateHelper.lastDayOfWeek(it).time) }
        }

        fun lastWeek(): DateRange = currentWeek.previousWeek()
    }
}

private fun LocalDate.asDate(): Date = Date.from(atStartOfDay(ZoneId.systemDefault()).toInstant())
