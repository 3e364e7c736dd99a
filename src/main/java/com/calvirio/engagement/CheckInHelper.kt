/*
 * Shows the check-in disclaimer by observing the check-in user policy on the activity's lifecycle.
 * Loading emissions are ignored. On success, the policy description is converted from escaped HTML
 * and shown in an alert dialog. On an error, a 401 status shows the time-out dialog and any other
 * status shows the system issue dialog.
 */
package com.calvirio.engagement

import androidx.core.content.ContextCompat
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.login.UserPolicyManager
import com.calvirio.network.Resource
import com.calvirio.network.security.UserPolicyType
import com.calvirio.utils.AppHelper
import com.calvirio.utils.DialogHelper

object CheckInHelper {

    fun showDisclaimer(activity: ZimmerActivity) {
        UserPolicyManager.userPolicy(UserPolicyType.POLICY_CHECK_IN).observe(
                activity) {
            // Only a final Success or Error result leads to a dialog.
            if (it is Resource.Loading) return@observe

            if (it is Resource.Success) {
                // toString removes any styling from the parsed HTML, so the dialog body is plain
                // text.
                val body = AppHelper.fromEscapedHtml(it.data.description).toString()

                // present the policy description in an alert dialog
                DialogHelper.alertDialog(activity,
                        activity.getString(R.string.checkin_disclaimer_title),
                        activity.getString(R.string.gen_okay),
                        body,
                        ContextCompat.getDrawable(activity, R.drawable.ic_question_circle),
                        null)

            } else if (it is Resource.Error) {
                if (it.error.statusCode == 401) {
                    // unauthorized response
                    DialogHelper.timeOutDialog(activity)
                } else
                    DialogHelper.systemIssueDialog(activity)
            }
        }
    }
}
