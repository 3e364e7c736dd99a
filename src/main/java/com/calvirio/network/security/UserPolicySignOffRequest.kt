package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * Sent as the sign-off POST body. optOut is always false here for the EULA and privacy types.
 */
data class UserPolicySignOffRequest (
        @SerializedName("policyType")
        val policyType: UserPolicyType,
        /**
         * Whether the user has opted out of this policy
         */
        @SerializedName("optOut")
        val optOut: Boolean,
        /**
         * Whether the user has dismissed this policy
         */
        @SerializedName("dismissed")
        val dismissed: Boolean?
)
