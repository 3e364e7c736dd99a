/*
 * On click, passes the fragment's zimmerActivity an OpenWelcomeVisitAction for the captured
 * VideoVisit.
 */
package com.calvirio.home

import android.view.View
import com.calvirio.network.videovisit.VideoVisit

internal class OpenWelcomeVisitClick(
    private val fragment: TabHomeFragment,
    private val videoVisit: VideoVisit,
) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.zimmerActivity(OpenWelcomeVisitAction(fragment, videoVisit))
    }
}
