/*
 * Builds a two-part wearable summary from a statistics response at construction. The first part
 * shows the pre-surgery value with no icon. The second part shows the five-day value and a trend
 * icon only when the response has a surgery date and reports post-surgery. Both parts use
 * getFormattedDataValue.
 */
package com.calvirio.stats.compose

import com.calvirio.R
import com.calvirio.network.stats.DataType
import com.calvirio.network.stats.PeriodType
import com.calvirio.network.stats.StatTrend
import com.calvirio.network.stats.StatisticDetailResponse

class WearableSummary(
    data: StatisticDetailResponse,
    dataType: DataType,
) : WearableStatSummary {

    override val first: WearableStatSummary.PreSurgery = object : WearableStatSummary.PreSurgery {

        override val icon: Int?
            get() = null

        override val value: String?

        init {
            val detail = data.detailForPeriod(PeriodType.PRE_SURGERY, dataType)
            value = detail?.getFormattedDataValue()
        }

    }

    override val second: WearableStatSummary.PostSurgery = object : WearableStatSummary.PostSurgery {

        override val value: String?
        override val icon: Int?

        init {
            val postSurgery = data.detailForPeriod(PeriodType.FIVE_DAYS, dataType)
            val postSurgeryData = postSurgery?.run {
                // Without a surgery date, the pair of nulls clears value and icon. The else
                // branch, which covers a surgery date that is not yet post-surgery, also yields
                // null.
                when {
                    !data.hasSurgeryDate -> null to null
                    data.isInPostSurgery() -> this.getFormattedDataValue() to this.trend
                    else -> null
                }
            }

            value = postSurgeryData?.first
            // UP and DOWN map to arrow drawables, and a null or any other trend gives no icon.
            icon = when (postSurgeryData?.second) {
                StatTrend.UP -> R.drawable.ic_icon_stats_up
                StatTrend.DOWN -> R.drawable.ic_icon_stats_down
                else -> null
            }
        }

    }
}
