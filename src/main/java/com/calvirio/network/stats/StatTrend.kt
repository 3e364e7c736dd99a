/*
 * Maps the trend strings Up and Down to constants, while UNKNOWN has no @SerialName and uses its
 * own name.
 */
package com.calvirio.network.stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StatTrend {
    @SerialName("Up")
    UP,

    @SerialName("Down")
    DOWN,

    UNKNOWN;
}
