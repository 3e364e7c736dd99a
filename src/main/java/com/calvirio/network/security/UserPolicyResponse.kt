/*
 * Gson-mapped policy record used by the info and activity endpoints; fetchUserPolicy reports
 * success only when the description is non-empty.
 */
package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

data class UserPolicyResponse (
        @SerializedName("id")
        val id: Int,
        @SerializedName("description")
        val description: String,
        @SerializedName("type")
        val type: UserPolicyType,
        @SerializedName("dismissed")
        val dismissed: Boolean,
        @SerializedName("consented")
        val consented: Boolean
)
