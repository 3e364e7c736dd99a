/*
 * Placeholder PersonaIQ summary whose last-month and last-week parts report a null value and a
 * null icon.
 */
package com.calvirio.stats.compose

object EmptyPersonaIQSummary : PersonaIQStatSummary {
    override val first = object : PersonaIQStatSummary.LastMonth {
        override val value: String? = null
        override val icon: Int? = null
    }
    override val second = object : PersonaIQStatSummary.LastWeek {
        override val value: String? = null
        override val icon: Int? = null
    }
}
