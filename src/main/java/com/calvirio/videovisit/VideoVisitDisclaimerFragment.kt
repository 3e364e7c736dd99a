/*
 * Shows the video-visit disclaimer screen as a PolicyFragment that supplies its layout and policy
 * type, places received policy content into a PolicyView, and gates the continue button behind a
 * camera and microphone permission flow. On each tap a VideoPermissions object's state is
 * observed: Unknown requests permissions, Granted opens VideoVisitFragment with this fragment's
 * arguments, and permanent denial of camera or microphone goes to the matching PermissionsHelper
 * call.
 */
package com.calvirio.videovisit

import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import com.calvirio.R
import com.calvirio.network.security.UserPolicyResponse
import com.calvirio.network.security.UserPolicyType
import com.calvirio.policy.PolicyFragment
import com.calvirio.utils.PermissionsHelper
import com.calvirio.utils.setOnDebounceClickListener
import com.calvirio.widgets.PolicyView

class VideoVisitDisclaimerFragment : PolicyFragment() {
    override val viewResID = R.layout.fragment_video_visit_disclaimer
    override val userPolicyType = UserPolicyType.POLICY_VIDEO_VISIT

    override fun onBindViewModel(view: View) {
        withZimmerActivity {
            hasBackIcon = true
            toolbarTitleString = R.string.videovisit_disclaimer_title
            includeContentTopPadding = true
        }

        observePolicy()

        // The button is found through the fragment's own view, not the view parameter; if that is
        // null, no click listener is attached.
        this.view?.findViewById<Button>(R.id.videoVisitDisclaimerContinue)?.setOnDebounceClickListener {
            withZimmerActivity {
                val videoPermissions = VideoPermissions()
                // Each tap makes a new VideoPermissions and observer, tied to the view lifecycle.
                videoPermissions.permissionsLiveData.observe(this@VideoVisitDisclaimerFragment.viewLifecycleOwner, Observer {
                    when (it) {
                        VideoPermissionState.Unknown -> videoPermissions.requestPermissions(this)
                        is VideoPermissionState.Granted -> loadFragment(
                            VideoVisitFragment().apply { this.arguments = this@VideoVisitDisclaimerFragment.requireArguments() },
                            true
                        )
                        is VideoPermissionState.PermanentlyDeniedCamera -> PermissionsHelper.cameraPermissions(this)
                        is VideoPermissionState.PermanentlyDeniedMic -> PermissionsHelper.microphonePermissions(this)
                        else -> Unit
                    }
                })
            }
        }
    }

    override fun readyPolicyContent(userPolicy: UserPolicyResponse) {
        // If the view is absent, the safe call drops the policy content.
        view?.findViewById<PolicyView>(R.id.videoVisitDisclaimerContent)?.userPolicy = userPolicy
    }
}
