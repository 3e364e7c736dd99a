/*
 * Hosts the account activation flow, showing one fragment per LoginProcessApi.NextStep inside the
 * activationContent frame. onInitialize sizes the progress bar and loads the step from the intent
 * extra or the default. Each later step comes from goToNextActivationStep, which asks
 * LoginProcessApi for the next step and passes it to loadFragmentForStep. Step fragments drive the
 * shared checkbox, bottom navigation and forward button through the public methods, and
 * currentStep controls both the progress bar and whether back is honoured.
 */
package com.calvirio.login

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.Resource
import com.calvirio.network.security.LoginProcessApi
import com.calvirio.registration.AcceptGlobalConsentFragment
import com.calvirio.registration.CreateAvatarActivationFragment
import com.calvirio.registration.CreatePasswordFragment
import com.calvirio.registration.CreateProfileFragment
import com.calvirio.registration.CreateUsernameFragment
import com.calvirio.registration.EulaFragment
import com.calvirio.registration.PrivacyPolicyFragment
import com.calvirio.utils.DialogHelper

class ActivationActivity :
    ZimmerActivity() {

    override val viewResID: Int? = R.layout.activity_activation

    override val viewType = ViewType.CURVED_HEADER

    /**
     * The initializer bypasses the setter, so the progress bar is first updated when
     * loadFragmentForStep assigns a step. The setter reads the stored value, so a step at ordinal
     * 2 sets progress to 3 out of the max set in onInitialize, animated.
     */
    private var currentStep = LoginProcessApi.NextStep.PRIVACY_POLICY
        set(value) {
            field = value

            val progress =
                findViewById<ProgressBar>(R.id.activationProgress)
            progress?.setProgress(currentStep.ordinal + 1, true)
        }

    override fun onInitialize() {
        clearToolbarStartIcon()
        setToolbarTitleString(R.string.activate_account)

        val progress =
            findViewById<ProgressBar>(R.id.activationProgress)
        // One unit per step, so the step with the highest ordinal (values().size - 1) fills the
        // bar.
        progress?.max = LoginProcessApi.NextStep.values().size

        val back =
            findViewById<ImageView>(R.id.activationBack)
        back?.setOnClickListener { onBackPressed() }

        // Null when the extra is absent or not a NextStep, in which case the flow starts at the
        // default PRIVACY_POLICY.
        val activationStep =
            intent.getSerializableExtra(EXTRA_ACTIVATION_STEP) as? LoginProcessApi.NextStep

        loadFragmentForStep(activationStep ?: currentStep)
    }

    private fun loadFragmentForStep(step: LoginProcessApi.NextStep) {
        // Assigned first so the progress bar and back gating follow the requested step even when
        // no fragment is loaded for it.
        currentStep = step

        // Resets the shared chrome before each step: checkbox unchecked and hidden, navigation
        // visible, keyboard hidden. A fragment that needs the checkbox or no navigation must call
        // showCheckBox or hideBottomNavigation after this runs.
        val checkbox =
            findViewById<CheckBox>(R.id.activationCheckbox)
        checkbox?.isChecked = false
        showCheckBox(false)

        showBottomNavigation()
        hideVKB()

        // Steps without their own branch leave the current fragment shown, though the reset and
        // progress update above still apply.
        when (step) {
            LoginProcessApi.NextStep.PRIVACY_POLICY ->
                loadFragmentIntoContentFrame(PrivacyPolicyFragment())
            LoginProcessApi.NextStep.ACCEPT_EULA ->
                loadFragmentIntoContentFrame(EulaFragment())
            LoginProcessApi.NextStep.GLOBAL_CONSENT ->
                loadFragmentIntoContentFrame(AcceptGlobalConsentFragment())
            LoginProcessApi.NextStep.USERNAME ->
                loadFragmentIntoContentFrame(CreateUsernameFragment())
            LoginProcessApi.NextStep.PASSWORD ->
                loadFragmentIntoContentFrame(CreatePasswordFragment())
            LoginProcessApi.NextStep.PROFILE ->
                loadFragmentIntoContentFrame(CreateProfileFragment())
            LoginProcessApi.NextStep.UPLOAD_PHOTO ->
                loadFragmentIntoContentFrame(CreateAvatarActivationFragment())
            // The final step loads no fragment. It runs the login process with the health
            // permission prompt on and the device compatibility check off, blocks touch while
            // loading, and hands errors and success to LoginProcess.
            LoginProcessApi.NextStep.REGISTRATION_COMPLETE -> {
                LoginProcess(
                    this,
                    showHealthPermission = true,
                    showDeviceCompatibility = false
                )
                    .securityLoginProcess().observe(this) {
                        when (it) {
                            is Resource.Loading -> enableTouch(false)
                            is Resource.Error -> LoginProcess.handleLoginErrors(this, it.error)
                            is Resource.Success -> LoginProcess.onLoginSuccess(this)
                        }
                    }
            }
            else -> {
                // Do nothing
            }
        }
    }

    private fun loadFragmentIntoContentFrame(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // The first pair animates the forward swap; the second pair applies only when the
        // transaction is popped from a back stack.
        transaction.setCustomAnimations(
            R.anim.enter_from_right, R.anim.exit_to_left,
            R.anim.enter_from_left, R.anim.exit_to_right
        )
        // Swaps out whatever step fragment is shown, tagged with its class simple name so it can
        // be found by tag.
        transaction.replace(
            R.id.activationContent,
            fragment,
            fragment::class.simpleName
        )
        transaction.commit()
    }

    fun goToNextActivationStep() {
        // Observed with this activity as lifecycle owner. Loading blocks touch, success loads the
        // returned step, and an error restores touch and shows the system issue dialog.
        LoginProcessApi.loginProcess().observe(this) {
            when (it) {
                is Resource.Loading -> enableTouch(false)
                is Resource.Success -> loadFragmentForStep(it.data)
                is Resource.Error -> {
                    enableTouch(true)
                    DialogHelper.systemIssueDialog(this)
                }
            }
        }
    }

    /**
     * A null stringResource keeps the checkbox's current text.
     */
    fun showCheckBox(show: Boolean, stringResource: Int? = null) {
        val checkbox =
            findViewById<CheckBox>(R.id.activationCheckbox)
        checkbox?.apply {
            visibility = if (show) View.VISIBLE else View.GONE
            stringResource?.let { setText(it) }
        }
    }

    /**
     * False when the checkbox view is not found.
     */
    val isCheckboxChecked: Boolean
        get() = findViewById<CheckBox>(R.id.activationCheckbox)?.isChecked ?: false

    fun hideBottomNavigation() {
        val navigation =
            findViewById<ConstraintLayout>(R.id.activationNavigationContainer)
        navigation?.visibility = View.GONE
    }

    private fun showBottomNavigation() {
        val navigation =
            findViewById<ConstraintLayout>(R.id.activationNavigationContainer)
        navigation?.visibility = View.VISIBLE
    }

    /**
     * Replaces any earlier listener, so each step fragment installs its own forward action.
     */
    fun setOnNextPressedListener(onClickListener: View.OnClickListener) {
        val forward = findViewById<ImageView>(R.id.activationForward)
        forward?.setOnClickListener(onClickListener)
    }

    /**
     * On any step but PRIVACY_POLICY the press is swallowed, including clicks on the
     * activationBack image wired in onInitialize.
     */
    override fun onBackPressed() {
        when (currentStep) {
            LoginProcessApi.NextStep.PRIVACY_POLICY -> super.onBackPressed()
            else -> {
                // Back is only allowed on the first step
            }
        }
    }
}
