/*
 * Holds a graph's style, labels, data type and y-axis settings as a Parcelable value, so it can
 * travel between Android components.
 */
package com.calvirio.stats

import android.os.Parcelable
import com.calvirio.network.stats.DataType
import kotlinx.parcelize.Parcelize

/**
 * preSurgeryValue is stored as an Int, while the graph content functions take it as a Float.
 */
@Parcelize
data class GraphDetails(
    val type: Type = Type.BAR,
    val title: String,
    val subTitle: String? = null,
    val dataType: DataType,
    val yAxisValues: List<Float>,
    val yAxisUnit: String,
    val yScale: Float,
    val yStart: Float,
    val yEnd: Float,
    val hasSurgeryDate: Boolean = false,
    val isInPostSurgery: Boolean = false,
    val preSurgeryValue: Int? = null,
) : Parcelable {
    enum class Type { BAR, PLOT }
}
