/*
 * Builds a two-part stat summary from a statistics response, one part for last month and one for
 * last week. Each part looks up its period's detail once at construction, passes the raw value
 * through formatValue, then renders it with formattedValue. Neither part has an icon.
 */
package com.calvirio.stats.compose

import com.calvirio.network.stats.DataType
import com.calvirio.network.stats.PeriodType
import com.calvirio.network.stats.StatisticDetailResponse

class PersonaIQSummary(
    data: StatisticDetailResponse,
    dataType: DataType,
    formatValue: (Double) -> Double,
) : PersonaIQStatSummary {
    override val first: PersonaIQStatSummary.LastMonth = object  : PersonaIQStatSummary.LastMonth {

        override val icon: Int?
            get() = null

        override val value: String?

        init {
            val detail = data.detailForPeriod(PeriodType.LAST_MONTH, dataType)
            // A missing detail leaves value null, while a missing dataValue still reaches
            // formattedValue as null.
            value = detail?.run { dataValue?.let(formatValue).formattedValue }
        }

    }

    override val second: PersonaIQStatSummary.LastWeek = object :PersonaIQStatSummary.LastWeek {

        override val icon: Int?
            get() = null

        override val value: String?

        init {
            val detail = data.detailForPeriod(PeriodType.LAST_WEEK, dataType)
            value = detail?.run { dataValue?.let(formatValue).formattedValue }
        }

    }
}
