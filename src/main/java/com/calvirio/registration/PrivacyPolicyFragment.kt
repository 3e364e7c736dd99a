/*
 * Displays the privacy policy during activation and records the user's acceptance of it. It
 * follows the EULA screen's flow with one difference: the connectivity check and the policy
 * request sit inside the ActivationActivity branch. That branch shows the offline dialog or calls
 * observePolicy, turns on the host checkbox and wires Next to post a privacy sign-off only when
 * the box is checked. readyPolicyContent hands the loaded policy to the PolicyView, and a
 * successful sign-off advances the host to the next activation step.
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

class PrivacyPolicyFragment : PolicyFragment() {
    override val viewResID: Int = R.layout.fragment_privacy_policy

    override fun readyPolicyContent(userPolicy: UserPolicyResponse) {
        view?.findViewById<PolicyView>(R.id.privacyPolicyContent)?.setUserPolicy(userPolicy)
    }

    override fun onBindViewModel(view: View) {
        val cActivity: ActivationActivity? = activity as? ActivationActivity
        // Under any activity other than ActivationActivity, observePolicy is never called and no
        // Next handler is set; only the heading is filled in.
        if (cActivity != null) {
            if (!Global.isNetworkConnected(cActivity)) {
                enableTouch(true)
                DialogHelper.internetCheckDialog(cActivity)
            } else {
                observePolicy()
            }

            cActivity.showCheckBox(true, R.string.activate_privacy_policy_read)
            // The listener captures cActivity and reads isCheckboxChecked at press time.
            cActivity.setOnNextPressedListener {
                if (cActivity.isCheckboxChecked) {
                    acceptPrivacyPolicy()
                } else {
                    DialogHelper.alertDialog(cActivity, R.string.activate_checkbox_title, R.string.gen_okay, R.string.activate_privacy_policy_checkbox_text, R.drawable.ic_icon_alert_exclamation)
                }
            }
        }
        // The heading is set after the host wiring; if getView() returns null, the heading is left
        // unchanged.
        getView()?.findViewById<TextView>(R.id.privacyPolicyHeading)?.text = resources.getString(R.string.activate_privacy_policy)
    }

    override val userPolicyType: UserPolicyType = UserPolicyType.POLICY_PRIVACY

    // region UserPolicy Sign off

    private fun acceptPrivacyPolicy() {
        // Error re-enables touch and picks the time-out dialog for 401, or the system-issue dialog
        // otherwise. Success advances only if the host is still ActivationActivity.
        UserPolicyApi.postUserPolicySignOff(UserPolicyType.POLICY_PRIVACY).observe(this) { resource ->
            when (resource) {
                Resource.Loading -> enableTouch(false)
                is Resource.Error -> {
                    enableTouch(true)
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
