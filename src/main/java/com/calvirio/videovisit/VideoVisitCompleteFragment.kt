/*
 * Shows the visit-complete screen: binding sets up the host activity's toolbar with a title and no
 * back icon, then wires the Done button.
 */
package com.calvirio.videovisit

import android.view.View
import android.widget.Button
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.utils.setOnDebounceClickListener

class VideoVisitCompleteFragment: ZimmerFragment() {

    override val viewResID: Int
        get() = R.layout.fragment_video_visit_complete

    override fun onBindViewModel(view: View) {
        withZimmerActivity {
            setToolbarTitleString(R.string.videovisit_title)
            showToolbar(true)
            setIncludeContentTopPadding(true)
            setHasBackIcon(false)
        }

        // If the view or button is absent, the safe calls set no listener and Done does nothing.
        this.view?.findViewById<Button>(R.id.videoVisitCompleteDone)?.setOnDebounceClickListener {
            activity?.finish()
        }
    }
}
