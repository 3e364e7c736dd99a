/*
 * Describes a two-part summary in which each part gives category and description string resources,
 * a nullable display value and an optional icon drawable.
 */
package com.calvirio.stats.compose

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

interface StatSummary {
    val first: Part
    val second: Part

    interface Part {
        @get:StringRes
        val category: Int

        @get:StringRes
        val description: Int

        val value: String?

        @get:DrawableRes
        val icon: Int?
    }
}
