/*
 * Shows the check-in policy screen and records the user's choice, then hands control back to the
 * activity-scoped CheckInViewModel. When the view is bound, it sets up the toolbar and starts
 * observePolicy, and the policy content arrives in readyPolicyContent. The continue button posts a
 * sign-off when the checkbox is ticked and otherwise moves straight on. Either way,
 * completeCheckInDisclaimer advances the shared flow. Back only dismisses the screen during ad hoc
 * check-ins.
 */
package com.calvirio.engagement

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.fragment.app.activityViewModels
import com.calvirio.R
import com.calvirio.home.TabsFragment
import com.calvirio.login.UserPolicyManager
import com.calvirio.network.Resource
import com.calvirio.network.security.UserPolicyApi
import com.calvirio.network.security.UserPolicyResponse
import com.calvirio.network.security.UserPolicyType
import com.calvirio.policy.PolicyFragment
import com.calvirio.utils.BackButtonPressedListener
import com.calvirio.utils.setOnDebounceClickListener
import com.calvirio.utils.DialogHelper
import com.calvirio.widgets.PolicyView

class CheckInPolicyFragment : PolicyFragment(), BackButtonPressedListener {

    /**
     * Scoped to the activity, so this reads the same adHocCheckIn flag and state that
     * initializeCheckIn set for the rest of the check-in flow.
     */
    private val checkInViewModel: CheckInViewModel by activityViewModels()

    // PolicyFragment vars
    override val viewResID = R.layout.fragment_check_in_policy
    override val userPolicyType = UserPolicyType.POLICY_CHECK_IN

    override fun onBindViewModel(view: View)  {
        // set toolbar behavior
        zimmerActivity {
            it.setNoToolbarChanges(true)
            it.showToolbar(true)
            it.setToolbarTitleString(R.string.checkin_welcome_title)
            // The back icon appears only for ad hoc check-ins, which matches onBackButtonPressed
            // acting only in that case.
            it.setHasBackIcon(checkInViewModel.adHocCheckIn)
            it.setHasHelpIcon(false)
            it.setIncludeContentTopPadding(false)
        }

        observePolicy()

        // sign off the policy when the checkbox is ticked, otherwise just continue
        this.view?.findViewById<Button>(R.id.checkInPolicyButton)
            ?.apply {
                setOnDebounceClickListener {
                    // The checkbox is looked up at click time, so its current state is used. A
                    // missing view counts as unticked.
                    if (this@CheckInPolicyFragment.view?.findViewById<CheckBox>(R.id.checkInPolicyCheckbox)?.isChecked == true) {
                        setCheckInDisclaimer()
                    } else {
                        checkInViewModel.completeCheckInDisclaimer()
                    }
                }
            }
    }

    override fun readyPolicyContent(userPolicy: UserPolicyResponse) {
        view?.findViewById<PolicyView>(R.id.checkInPolicyView)?.setUserPolicy(userPolicy)
    }

    override fun onBackButtonPressed() {
        if (checkInViewModel.adHocCheckIn) {
            zimmerActivity { it.setNoToolbarChanges(false) }
            // Removes this screen and then calls onResume on the tabs fragment, found by its
            // class-name tag, so the screen underneath refreshes.
            parentFragmentManager.beginTransaction().hide(this!!).remove(this!!).commit()
            parentFragmentManager.findFragmentByTag(TabsFragment::class.simpleName)?.onResume()
        }
    }

    private fun setCheckInDisclaimer() {
        // Drops the cached check-in policy, which checkDisclaimerRequired reads to decide whether
        // to fetch, before the new sign-off is posted.
        UserPolicyManager.clearUserPolicy(UserPolicyType.POLICY_CHECK_IN)

        UserPolicyApi.postUserPolicySignOff(UserPolicyType.POLICY_CHECK_IN, optOut = true, dismissed = true).observe(this) {
            if (it is Resource.Loading) {
                // Touch is disabled while the request is in flight and restored on both success
                // and error.
                enableTouch(false)
            } else if (it is Resource.Success) {
                enableTouch(true)
                checkInViewModel.completeCheckInDisclaimer()
            } else if (it is Resource.Error) {
                enableTouch(true)
                // A 401 shows the time-out dialog and any other error shows the system issue
                // dialog. In both cases the flow still advances, so a failed sign-off does not
                // block check-in.
                if (it.error.statusCode == 401) {
                    DialogHelper.timeOutDialog(activity)
                } else {
                    DialogHelper.systemIssueDialog(activity)
                }
                checkInViewModel.completeCheckInDisclaimer()
            }
        }
    }

}
