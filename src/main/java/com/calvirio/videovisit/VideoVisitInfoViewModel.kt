/*
 * Turns video permission updates and calendar policy network results into one stream of
 * VideoVisitInfoState for the visit info screen. Permission updates feed viewState from
 * construction onward. saveToCalendar first checks the calendar activity policy: a true result
 * opens the calendar, and a false one fetches the policy text to show. privacyPolicyContinue then
 * either posts a sign-off or skips it, and both paths end in OpenCalendar.
 */
package com.calvirio.videovisit

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.calvirio.ZimmerActivity
import com.calvirio.network.Resource
import com.calvirio.network.security.UserPolicyApi
import com.calvirio.network.security.UserPolicyType

class VideoVisitInfoViewModel : ViewModel() {

    private val videoPermissions = VideoPermissions()
    val viewState = MediatorLiveData<VideoVisitInfoState>()

    init {
        // Every permission state has a mapping: Denied, Granted and Requesting all leave the
        // screen enabled, and only Unknown asks for permissions.
        viewState.addSource(videoPermissions.permissionsLiveData) {
            val state = when (it) {
                VideoPermissionState.Denied,
                VideoPermissionState.Granted,
                VideoPermissionState.Requesting -> VideoVisitInfoState.Enabled
                VideoPermissionState.Unknown -> VideoVisitInfoState.RequestPermissions
                VideoPermissionState.PermanentlyDeniedMic -> VideoVisitInfoState.PermanentlyDeniedMic
                VideoPermissionState.PermanentlyDeniedCamera -> VideoVisitInfoState.PermanentlyDeniedCamera
            }
            viewState.value = state
        }
    }

    fun requestPermissions(activity: ZimmerActivity) {
        videoPermissions.requestPermissions(activity)
    }

    fun saveToCalendar() {
        // Each call adds another source to viewState, which reports Loading and then Success or
        // Error.
        viewState.addSource(
            UserPolicyApi.getUserPolicyActivity(
                UserPolicyType.POLICY_VIDEO_VISIT_CALENDAR_ACTIVITY
            )
        ) {
            when (it) {
                is Resource.Success -> {
                    // A false result leads to fetching the policy text, which is shown as
                    // ShowCalendarPrivacyPolicy for the user to accept.
                    if (it.data) {
                        viewState.value = VideoVisitInfoState.OpenCalendar
                    } else {
                        fetchPolicy()
                    }
                }
                is Resource.Error -> viewState.value = VideoVisitInfoState.Error
                Resource.Loading -> {
                    viewState.value = VideoVisitInfoState.Loading
                }
            }
        }
    }

    private fun fetchPolicy() {
        // On success the fetched policy payload goes straight into ShowCalendarPrivacyPolicy.
        viewState.addSource(UserPolicyApi.fetchUserPolicy(UserPolicyType.POLICY_VIDEO_VISIT_CALENDAR)) {
            val state = when (it) {
                is Resource.Success -> VideoVisitInfoState.ShowCalendarPrivacyPolicy(it.data)
                is Resource.Error -> VideoVisitInfoState.Error
                Resource.Loading -> VideoVisitInfoState.Loading
            }
            viewState.value = state
        }
    }

    fun privacyPolicyContinue(signOff: Boolean) {
        if (signOff) {
            viewState.addSource(
                UserPolicyApi.postUserPolicySignOff(
                    UserPolicyType.POLICY_VIDEO_VISIT_CALENDAR
                )
            ) {
                // A failed sign-off still opens the calendar, so an error in the post does not
                // block the user.
                when (it) {
                    is Resource.Success -> viewState.value = VideoVisitInfoState.OpenCalendar
                    is Resource.Error -> viewState.value = VideoVisitInfoState.OpenCalendar
                    Resource.Loading -> viewState.value = VideoVisitInfoState.Loading
                }
            }
        } else {
            // Without a sign-off the calendar opens at once, with no network call.
            viewState.value = VideoVisitInfoState.OpenCalendar
        }
    }

}
