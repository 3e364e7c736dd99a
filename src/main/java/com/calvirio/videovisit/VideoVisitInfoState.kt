/*
 * UI states for the video visit info screen: Loading blocks touch, and ShowCalendarPrivacyPolicy
 * carries the policy whose description the fragment shows in a dialog.
 */
package com.calvirio.videovisit

import com.calvirio.network.security.UserPolicyResponse

sealed class VideoVisitInfoState {
    object Loading : VideoVisitInfoState()
    object RequestPermissions : VideoVisitInfoState()
    object PermanentlyDeniedCamera : VideoVisitInfoState()
    object PermanentlyDeniedMic : VideoVisitInfoState()
    object Enabled : VideoVisitInfoState()
    object Error : VideoVisitInfoState()
    object OpenCalendar : VideoVisitInfoState()
    data class ShowCalendarPrivacyPolicy(val policy: UserPolicyResponse) : VideoVisitInfoState()
}
