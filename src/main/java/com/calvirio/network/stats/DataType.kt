/*
 * Enumerates statistics data kinds. Each kind has a fixed serial name, and some kinds are linked
 * to a CollectionSource.
 */
package com.calvirio.network.stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataType(val collectionSource: CollectionSource? = null) {
    @SerialName("Steps")
    STEPS(CollectionSource.WEARABLE),

    @SerialName("MaxSteps")
    MAX_STEPS(CollectionSource.PERSONA_IQ),

    @SerialName("AvgDistance")
    AVG_DISTANCE(CollectionSource.PERSONA_IQ),

    @SerialName("AvgKneeROM")
    AVG_KNEE_ROM(CollectionSource.PERSONA_IQ),

    @SerialName("AvgWalkSpeed")
    AVG_WALKING_SPEED(CollectionSource.PERSONA_IQ),

    @SerialName("AvgStrideLength")
    AVG_STRIDE_LENGTH(CollectionSource.PERSONA_IQ),

    @SerialName("AvgCadence")
    AVG_CADENCE(CollectionSource.PERSONA_IQ),

    /**
     * The remaining entries pass no argument, so their collectionSource is null.
     */
    @SerialName("Education")
    EDUCATION(),
    @SerialName("Questionnaire")
    QUESTIONNAIRE(),
    @SerialName("Routine")
    ROUTINE(),

    /**
     * Serialized as the literal name UNKNOWN, like the other explicit names.
     */
    @SerialName("UNKNOWN")
    UNKNOWN()
}
