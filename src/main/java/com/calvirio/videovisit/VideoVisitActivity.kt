/*
 * Shows a video visit in the base fragment layout, choosing the disclaimer or info fragment from
 * intent extras. newWelcomeInstance sets no disclaimer flag, so it opens the info fragment.
 */
package com.calvirio.videovisit

import android.content.Context
import android.content.Intent
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerFragment
import com.calvirio.network.videovisit.VideoVisit

class VideoVisitActivity : ZimmerActivity(), ZimmerActivity.NoTimeout {

    override val viewResID: Int
        get() = R.layout.base_fragment_activity

    override val viewType: ViewType
        get() = ViewType.CURVED_HEADER

    override fun onInitialize() {

        // Load the disclaimer or info fragment; without a video visit there is nothing to show.
        intent.getParcelableExtra<VideoVisit>(INTENT_EXTRA_VIDEO_VISIT)?.let {
            // The flag defaults to false, which selects the info fragment. The chosen fragment
            // receives all intent extras, including the visit.
            loadFragment(
                (if (intent.getBooleanExtra(INTENT_EXTRA_VIDEO_VISIT_DISCLAIMER, false))
                    VideoVisitDisclaimerFragment()
                else
                    VideoVisitInfoFragment() as ZimmerFragment).apply { arguments = intent.extras },
                false
            )

            // Unit keeps the let result non-null, so the elvis finishes the activity only when the
            // visit extra is missing.
            Unit
        } ?: finish()
    }

    companion object {

        fun newWelcomeInstance(context: Context, videoVisit: VideoVisit): Intent {
            return Intent(context, VideoVisitActivity::class.java)
                .putExtra(INTENT_EXTRA_VIDEO_VISIT, videoVisit)
        }
    }

}
