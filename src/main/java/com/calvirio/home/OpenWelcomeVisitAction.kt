/*
 * Opens the welcome video visit screen from the fragment. The launch intent is built from the
 * given host activity and the VideoVisit captured at construction.
 */
package com.calvirio.home

import com.calvirio.ZimmerActivity
import com.calvirio.network.videovisit.VideoVisit
import com.calvirio.videovisit.VideoVisitActivity

internal class OpenWelcomeVisitAction(
    private val fragment: TabHomeFragment,
    private val videoVisit: VideoVisit,
) : (ZimmerActivity) -> Unit {
    override fun invoke(activity: ZimmerActivity) {
        fragment.startActivity(
            VideoVisitActivity.newWelcomeInstance(activity, videoVisit)
        )
    }
}
