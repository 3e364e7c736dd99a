/*
 * Shows the end-user license agreement during activation and records the user's acceptance of it.
 * When the host is ActivationActivity, onBindViewModel turns on the host's checkbox and sets a
 * Next handler that posts a EULA sign-off only if the box is checked, and otherwise shows an
 * alert. The policy text is requested through observePolicy only while the network is connected,
 * and readyPolicyContent passes the loaded policy to the PolicyView. A successful sign-off moves
 * the host to its next activation step.
 */
package com.calvirio.registration

import android.view.View
import android.widget.TextView
import com.calvirio.R
import com.calvirio.login.ActivationActivity
import com.calvirio.network.Resource
import com.calvirio.network.security.UserPolicyApi
import com.calvirio.network.security.UserPolicyResponse
import com.calvirio.network.security.UserPolicyType
import com.calvirio.policy.PolicyFragment
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.widgets.PolicyView

class EulaFragment : PolicyFragment() {
    override val viewResID: Int = R.layout.fragment_eula

    override fun readyPolicyContent(userPolicy: UserPolicyResponse) {
        view?.findViewById<PolicyView>(R.id.eulaContent)?.setUserPolicy(userPolicy)
    }

    override fun onBindViewModel(view: View) {
        getView()?.findViewById<TextView>(R.id.eulaHeading)?.text = resources.getString(R.string.settings_eula)

        // The as? cast yields null under any other activity, so the checkbox and Next handler are
        // then skipped while the heading and policy loading still run.
        val cActivity: ActivationActivity? = activity as? ActivationActivity

        if (cActivity != null) {
            cActivity.showCheckBox(true, R.string.activate_eula_read)
            cActivity.setOnNextPressedListener {
                // The checkbox state is read when Next is pressed, not when the handler is set.
                if (cActivity.isCheckboxChecked) {
                    agreeToEula()
                } else {
                    DialogHelper.alertDialog(getActivity(), R.string.activate_checkbox_title, R.string.gen_okay, R.string.activate_eula_checkbox_text, R.drawable.ic_icon_alert_exclamation)
                }
            }
        }

        getActivity()?.let {
            if (!Global.isNetworkConnected(it)) {
                DialogHelper.internetCheckDialog(it)
                // When offline, touch is turned back on and no policy request is made.
                enableTouch(true)
            } else {
                observePolicy()
            }
        }
    }

    override val userPolicyType: UserPolicyType = UserPolicyType.POLICY_EULA

    // region UserPolicy Sign off
    private fun agreeToEula() {
        // Each checked Next press starts a new sign-off request observed with this fragment as
        // lifecycle owner, and Loading blocks touch until an Error or Success arrives.
        UserPolicyApi.postUserPolicySignOff(UserPolicyType.POLICY_EULA).observe(this) { resource ->
            when (resource) {
                Resource.Loading -> enableTouch(false)

                is Resource.Error -> {
                    enableTouch(true)
                    // A 401 status gets the time-out dialog; any other error code gets the
                    // system-issue dialog.
                    if (resource.error.statusCode == 401) {
                        DialogHelper.timeOutDialog(activity)
                    } else {
                        DialogHelper.systemIssueDialog(activity)
                    }
                }
                is Resource.Success -> {
                    (activity as? ActivationActivity)?.goToNextActivationStep()
                }
            }
        }
    }
    // endregion
}
