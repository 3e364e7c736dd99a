/*
 * Fixes the category and description resources for the last-month and last-week PersonaIQ parts,
 * which share one average description; implementers add value and icon.
 */
package com.calvirio.stats.compose

import com.calvirio.R

interface PersonaIQStatSummary : StatSummary {
    interface LastMonth : StatSummary.Part {
        override val category: Int get() = R.string.stats_last_month_piq
        override val description: Int get() = R.string.stats_average_piq
    }

    interface LastWeek : StatSummary.Part {
        override val category: Int get() = R.string.stats_last_week_piq
        override val description: Int get() = R.string.stats_average_piq
    }
}
