/*
 * Shows a downtime screen and rechecks the preamble each time the screen resumes, to see whether
 * service is back. Touch is disabled while the check loads. Success leaves the screen through back
 * navigation, a forced update opens the update dialog, and continued downtime keeps the screen
 * with touch restored.
 */
package com.calvirio.login

import android.view.View

import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.utils.DialogHelper
import com.newrelic.agent.android.NewRelic

class DowntimeFragment : ZimmerFragment() {

    override val viewResID: Int = R.layout.fragment_downtime

    override fun onBindViewModel(view: View) {
        // Records a custom analytics event each time the view is bound.
        NewRelic.recordCustomEvent("Downtime", "Downtime", null)
        zimmerActivity {
            it.showToolbar(false)
        }
        hideVKB()
    }

    override fun onResume() {
        super.onResume()
        PreambleManager.checkPreamble().observe(this, { preambleState ->
            when (preambleState) {
                is PreambleState.Loading -> {
                    enableTouch(false)
                }
                is PreambleState.Success -> {
                    enableTouch(true)
                    // Service is available again, so back navigation returns from the downtime
                    // screen.
                    activity?.onBackPressed()
                }
                is PreambleState.ForceUpdate -> {
                    enableTouch(true)
                    DialogHelper.forceUpdateDialog(activity)
                }
                is PreambleState.Downtime -> {
                    enableTouch(true)
                }
            }
        })
    }
}
