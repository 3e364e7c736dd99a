/*
 * Shows the check-in completion screen and, when the activity-scoped PatientViewModel reports the
 * patient is not post-op, replaces the layout's message with the pre-op text.
 */
package com.calvirio.engagement

import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.PatientViewModel

class CheckInCompleteFragment : ZimmerFragment() {

    override val viewResID = R.layout.fragment_check_in_complete

    private val viewModel: PatientViewModel by activityViewModels()

    override fun onBindViewModel(view: View) {
        // Post-op patients keep whatever message the layout already shows.
        if (viewModel.isPatientPostOp().not()) {
            this.view?.findViewById<TextView>(R.id.checkInCompleteMessage)?.setText(R.string.checkin_complete_preop_body)
        }
    }
}
