/*
 * One dated stats reading, where dataValue may be absent and then defaults to null.
 */
package com.calvirio.network.stats

import kotlinx.serialization.Serializable

@Serializable
data class DailyValue(
    val recordedDate: String,
    val dataValue: Double? = null
)
