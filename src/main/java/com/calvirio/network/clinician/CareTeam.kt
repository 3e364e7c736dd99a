/*
 * Gson model for a care team response, holding its member list.
 */
package com.calvirio.network.clinician

import com.google.gson.annotations.SerializedName

data class CareTeam(
    @SerializedName("teamMembers") val teamMembers: List<CareTeamMember>
)
