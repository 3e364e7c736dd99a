/*
 * Serializable wrapper that holds a list of DailyValue entries as one object.
 */
package com.calvirio.network.stats

import kotlinx.serialization.Serializable

@Serializable
data class DailyValues(
    val values: List<DailyValue>
)
