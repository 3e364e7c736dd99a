/*
 * Shows the global consent text and records the user's answer. Agreeing posts the sign-off at
 * once. Declining first asks for confirmation in a dialog and then posts the sign-off as an
 * opt-out. A successful post moves the activation flow to its next step. An error turns touch back
 * on and shows a timeout or system-issue dialog.
 */
package com.calvirio.registration

import android.view.View
import android.widget.Button
import com.calvirio.R
import com.calvirio.login.ActivationActivity
import com.calvirio.network.Resource
import com.calvirio.network.security.UserPolicyApi
import com.calvirio.network.security.UserPolicyResponse
import com.calvirio.network.security.UserPolicyType
import com.calvirio.policy.PolicyFragment
import com.calvirio.utils.DialogHelper
import com.calvirio.widgets.PolicyView

/**
 * Accept/Decline Global Consent
 */
class AcceptGlobalConsentFragment : PolicyFragment() {

    override val userPolicyType: UserPolicyType = UserPolicyType.POLICY_GLOBAL_CONSENT
    override val viewResID: Int = R.layout.fragment_global_consent

    override fun onBindViewModel(view: View) {

        this.view?.findViewById<Button>(R.id.globalConsentYesButton)?.setOnClickListener {
            // Yes means the user does not opt out, so optOut is false.
            setGlobalConsent(false)
        }
        this.view?.findViewById<Button>(R.id.globalConsentNoButton)?.setOnClickListener {
            DialogHelper.customAlertDialog(activity, R.string.consent_confirm_title,
                R.string.consent_confirm_desc, R.string.consent_confirm_imsure, R.string.consent_confirm_goback,
                {
                    // This runs only when the user confirms in the dialog. The second button's
                    // action is null, so choosing it posts nothing.
                    setGlobalConsent(true)
                }, null)
        }

        (activity as? ActivationActivity)?.hideBottomNavigation()
        // Starts the policy load, and its content later reaches readyPolicyContent below.
        observePolicy()
    }

    override fun readyPolicyContent(userPolicy: UserPolicyResponse) {
        view?.findViewById<PolicyView>(R.id.globalConsentContent)?.setUserPolicy(userPolicy)
    }

    private fun setGlobalConsent(optOut: Boolean) {
        UserPolicyApi.postUserPolicySignOff(UserPolicyType.POLICY_GLOBAL_CONSENT, optOut)
            .observe(this@AcceptGlobalConsentFragment) {
                when (it) {
                    is Resource.Loading -> {
                        // Input stays off while the sign-off is in flight. The success branch
                        // moves to the next step without turning input back on.
                        enableTouch(false)
                    }
                    is Resource.Success -> {
                        (activity as? ActivationActivity)?.goToNextActivationStep()
                    }
                    is Resource.Error -> {
                        enableTouch(true)
                        when (it.error.statusCode) {
                            401 -> {
                                DialogHelper.timeOutDialog(activity)
                            }
                            else -> {
                                DialogHelper.systemIssueDialog(activity)
                            }
                        }
                    }
                }
            }
    }
}
