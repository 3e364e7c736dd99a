/*
 * On click, passes the fragment's zimmerActivity an OpenWelcomeVisitActionB for the captured
 * VideoVisit.
 */
package com.calvirio.home

import android.view.View
import com.calvirio.network.videovisit.VideoVisit

internal class OpenWelcomeVisitClickB(
    private val fragment: TabHomeFragment,
    private val videoVisit: VideoVisit,
) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.zimmerActivity(OpenWelcomeVisitActionB(fragment, videoVisit))
    }
}
