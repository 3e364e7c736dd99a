/*
 * Gson model for one care team member. Every name part may be null.
 */
package com.calvirio.network.clinician

import com.google.gson.annotations.SerializedName

/**
 * hasAvatar reads the JSON key hasAvatarImage.
 */
data class CareTeamMember (
    @SerializedName("id") val id: Int,
    @SerializedName("firstName") val firstName: String?,
    @SerializedName("lastName") val lastName: String?,
    @SerializedName("prefix") val prefix: String?,
    @SerializedName("suffix") val suffix: String?,
    @SerializedName("hasAvatarImage") val hasAvatar: Boolean = false
)
