/*
 * Specializes the two-part summary for step data, so that PreSurgery and PostSurgery fix their
 * category and description resources and implementers supply only value and icon.
 */
package com.calvirio.stats.compose

import androidx.annotation.StringRes
import com.calvirio.R

interface WearableStatSummary : StatSummary {
        interface PreSurgery : StatSummary.Part {
        @get:StringRes
        override val category: Int
            get() = R.string.education_pre_surgery

        @get:StringRes
        override val description: Int
            get() = R.string.stats_steps_day_avg
    }

    /**
     * Its description is the five-day step average, matching the FIVE_DAYS period that
     * WearableSummary reads.
     */
    interface PostSurgery : StatSummary.Part {
        @get:StringRes
        override val category: Int
            get() = R.string.education_post_surgery

        @get:StringRes
        override val description: Int
            get() = R.string.stats_steps_5day_avg
    }
}
