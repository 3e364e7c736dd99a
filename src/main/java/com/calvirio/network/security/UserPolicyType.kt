/*
 * Enumerates the user policy documents and gives each one the string that Gson reads and writes
 * for it through @SerializedName. Each constant also carries a flag saying whether its content is
 * HTML.
 */
package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

/**
 * htmlFormat defaults to false, and only POLICY_EULA and POLICY_PRIVACY set it to true. The type
 * field holds the same string as the constant's serialized name.
 */
enum class UserPolicyType(val type: String, val htmlFormat: Boolean = false) {
    @SerializedName("UserPolicy_About")
    POLICY_ABOUT("UserPolicy_About"),
    @SerializedName("UserPolicy_End_User_License_Agreement")
    POLICY_EULA("UserPolicy_End_User_License_Agreement", true),
    @SerializedName("UserPolicy_Messaging_Disclaimer")
    POLICY_MESSAGING("UserPolicy_Messaging_Disclaimer"),
    @SerializedName("UserPolicy_Privacy_Policy")
    POLICY_PRIVACY("UserPolicy_Privacy_Policy", true),
    @SerializedName("UserPolicy_Safety_Info")
    POLICY_SAFETY("UserPolicy_Safety_Info"),
    @SerializedName("UserPolicy_Support")
    POLICY_SUPPORT("UserPolicy_Support"),
    @SerializedName("UserPolicy_Global_Consent")
    POLICY_GLOBAL_CONSENT("UserPolicy_Global_Consent"),
    @SerializedName("UserPolicy_VideoVisit_Disclaimer")
    POLICY_VIDEO_VISIT("UserPolicy_VideoVisit_Disclaimer"),
    @SerializedName("PrivacyPolicy_Addtocalendar_Disclaimer")
    POLICY_VIDEO_VISIT_CALENDAR("PrivacyPolicy_Addtocalendar_Disclaimer"),
    @SerializedName("UserPolicy_CheckIn_Disclaimer")
    POLICY_CHECK_IN("UserPolicy_CheckIn_Disclaimer"),
    /**
     * Unlike the other names, this one contains spaces and has no underscore prefix, so the
     * incoming string must match it exactly.
     */
    @SerializedName("Add To Calendar Disclaimer")
    POLICY_VIDEO_VISIT_CALENDAR_ACTIVITY("Add To Calendar Disclaimer"),

    /**
     * The following are the old policy names.
     */
    @SerializedName("Messaging")
    POLICY_MESSAGING_OLD("Messaging"),
    @SerializedName("SafetyInfo")
    POLICY_SAFETY_OLD("SafetyInfo"),
}
