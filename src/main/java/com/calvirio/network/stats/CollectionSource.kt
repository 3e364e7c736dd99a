/*
 * Serializable source of stats data that maps each wire name to an Android string resource used as
 * its header.
 */
package com.calvirio.network.stats

import com.calvirio.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CollectionSource(val stringId: Int) {
    @SerialName("PersonaIQ")
    PERSONA_IQ(R.string.stats_header_piq),

    @SerialName("Wearable")
    WEARABLE(R.string.stats_header_wearable)
}
