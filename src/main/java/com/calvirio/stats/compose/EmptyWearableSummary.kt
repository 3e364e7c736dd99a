/*
 * Placeholder wearable summary whose pre-surgery and post-surgery parts both report a null value
 * and a null icon.
 */
package com.calvirio.stats.compose

object EmptyWearableSummary : WearableStatSummary {
    override val first = object : WearableStatSummary.PreSurgery {
        override val value: String? = null
        override val icon: Int? = null
    }
    override val second = object : WearableStatSummary.PostSurgery {
        override val value: String? = null
        override val icon: Int? = null
    }
}
