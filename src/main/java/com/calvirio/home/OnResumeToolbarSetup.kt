/*
 * Sets up the home toolbar on resume. It turns off top padding and the back and help icons, sets
 * the logo title image and shows the toolbar.
 */
package com.calvirio.home

import com.calvirio.R
import com.calvirio.ZimmerActivity

internal object OnResumeToolbarSetup : (ZimmerActivity) -> Unit {
    override fun invoke(act: ZimmerActivity) {
        // Activities that opt out of toolbar changes keep their current toolbar.
        if (act.noToolbarChanges) return

        act.includeContentTopPadding = false
        act.hasBackIcon = false
        act.hasHelpIcon = false
        act.setToolbarTitleImage(R.drawable.ic_logo_calvirio_text_white)
        act.showToolbar(true)
    }
}
