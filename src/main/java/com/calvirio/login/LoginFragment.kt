/*
 * Runs the login screen: it lets the user sign in with a typed username and either a password or a
 * passcode, or with biometrics using stored credentials, and routes them to activation,
 * forgot-credential, help, identity-confirmation and update screens. onBindViewModel sets up the
 * toolbar, links, fields and listeners. It then either shows a timeout or load-type dialog whose
 * button starts biometric login, or starts the biometric prompt at once. Credentials from the
 * fields or from encrypted preferences go to loginProcess(username, password), which observes
 * LoginProcess.login. A ConfirmIdentity error from that call leads to confirmIdentity, which
 * observes activateLogin and branches on the error state. The keys key_username, key_password and
 * key_use_passcode in EncryptedPreferences are shared by the binding code, the biometric callback,
 * checkLoadType and the forgot-password link.
 */
package com.calvirio.login

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calvirio.R
import com.calvirio.ZimmerApplication
import com.calvirio.ZimmerFragment
import com.calvirio.network.Resource
import com.calvirio.utils.BiometricHelper
import com.calvirio.utils.ClickableSpanNoUnderline
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.Global
import com.calvirio.utils.HelpButtonPressedListener
import com.calvirio.widgets.ProviderInView

/**
 * Login fragment; onHelpButtonPressed reports a help press as handled when zimmerActivity returns
 * a non-null value after showing the login help dialog.
 */
class LoginFragment : ZimmerFragment(), HelpButtonPressedListener {

    override val viewResID = R.layout.fragment_login

    override fun onBindViewModel(view: View) {
        // update the activity layout
        (activity as? LoginActivity)?.let {
            // The login activity shows its toolbar with back and help icons and a logo title, and
            // drops the top content padding; in any other host activity these calls are skipped.
            it.showToolbar(true)
            it.setHasBackIcon(true)
            it.setHasHelpIcon(true)
            it.setIncludeContentTopPadding(false)
            it.setToolbarTitleImage(R.drawable.ic_logo_calvirio_text_white)
        }

        // activate account link
        this.view!!.findViewById<AppCompatTextView>(R.id.txtActivateAccountHere).setOnClickListener {
            startActivity(Intent(requireActivity(), ActivationWelcomeActivity::class.java))
            // Finishing the login activity removes it from the back stack, so leaving the
            // activation flow does not return to this screen.
            requireActivity().finish()
        }

        // login process call on log in button click
        this.view!!.findViewById<AppCompatButton>(R.id.btnLogIn).setOnClickListener {
            hideVKB()
            // checkUsePasscode shows one of the two input layouts and hides the other, so the
            // visible one decides which field's text is used as the secret.
            if (this.view?.findViewById<TextInputLayout>(R.id.loginPasswordEditLayout)?.visibility == View.VISIBLE) {
                loginProcess(this.view?.findViewById<TextInputEditText>(R.id.loginPasswordEditText))
            } else {
                loginProcess(this.view?.findViewById<TextInputEditText>(R.id.loginPasscodeEditText))
            }
        }

        // set forgot username or password link design
        val forgotUsernamePasswordMessage = getString(
            R.string.login_forgot_username_or_password,
            getString(R.string.login_username_lowercased),
            getString(R.string.password_lowercased)
        )

        // Both lowercase words are placed into the formatted message, then found in it without
        // regard to case so that each can carry its own clickable span.
        val forgotUserPass: Spannable = SpannableString(forgotUsernamePasswordMessage)
        val usernameStartIndex =
            forgotUsernamePasswordMessage.indexOf(
                getString(R.string.login_username_lowercased),
                0,
                true
            )
        // The search for the password word starts at the username word's index, so a match that
        // comes before the username is skipped; for "Forgot username or password?" username starts
        // at 7 and password is found at 19.
        val passwordStartIndex =
            forgotUsernamePasswordMessage.indexOf(
                getString(R.string.password_lowercased),
                usernameStartIndex,
                true
            )

        forgotUserPass.setSpan(
            ClickableSpanNoUnderline {
                val intent = Intent(requireActivity(), ForgotActivity::class.java)
                intent.putExtra("forgot_type", "forgot_username")
                startActivity(intent)
            },
            usernameStartIndex,
            usernameStartIndex + getString(R.string.login_username_lowercased).length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        forgotUserPass.setSpan(
            ClickableSpanNoUnderline {
                // Clearing the passcode flag with a synchronous commit makes checkUsePasscode show
                // the password field the next time it runs, after the password has been reset.
                EncryptedPreferences.getSharedPreferences().edit()
                    .putBoolean("key_use_passcode", false).commit()
                val intent = Intent(requireActivity(), ForgotActivity::class.java)
                intent.putExtra("forgot_type", "forgot_password")
                startActivity(intent)
            },
            passwordStartIndex,
            passwordStartIndex + getString(R.string.password_lowercased).length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Clickable spans only get taps once a LinkMovementMethod is set on the TextView, which
        // the next statement does.
        this.view?.findViewById<TextView>(R.id.forgotUsernamePassword)?.text = forgotUserPass

        // make the forgot username and password links clickable
        this.view?.findViewById<TextView>(R.id.forgotUsernamePassword)?.movementMethod =
            LinkMovementMethod.getInstance()

        // biometric UI init
        if (BiometricHelper.canAuthWithBiometric()) {
            // The biometric entry point is visible only when BiometricHelper says biometric auth
            // is possible; otherwise it is removed from the layout.
            this.view?.findViewById<ConstraintLayout>(R.id.biometricContainer)?.visibility =
                View.VISIBLE
            this.view?.findViewById<ConstraintLayout>(R.id.biometricContainer)?.setOnClickListener {
                biometricLogin(it.context)
            }
        } else {
            this.view?.findViewById<ConstraintLayout>(R.id.biometricContainer)?.visibility = View.GONE
        }

        // Load username into Username TextInputEditText field
        val encryptedSharedPreferences = EncryptedPreferences.getSharedPreferences()
        val username = encryptedSharedPreferences.getString(
            "key_username", null
        )
        // isEmpty is true for both null and "", so the username field is filled only when a
        // non-empty username has been saved.
        if (!TextUtils.isEmpty(username)) {
            this.view?.findViewById<TextInputEditText>(R.id.etUsername)?.setText(username)
        }

        // Sets which secret field is visible before checkLoadType or a login can read it.
        checkUsePasscode()

        // init data tasks
        // start biometric login call
        val clickListenerForBiometric = View.OnClickListener { biometricLogin(it.context) }

        // A TIMEOUT extra shows the timeout alert first; its button listener starts biometric
        // login, so no prompt appears until the dialog is dismissed.
        if (requireActivity().intent.getBooleanExtra("TIMEOUT", false)) {

            val title = resources.getString(R.string.gen_error_sorry)
            val okButton = resources.getString(R.string.gen_okay)
            val issue = resources.getString(R.string.gen_error_timeout)
            val icon = ContextCompat.getDrawable(
                requireActivity(), R.drawable.ic_icon_alert_exclamation
            )
            DialogHelper.alertDialog(
                requireActivity(), title, okButton, issue, icon, clickListenerForBiometric
            )

        } else {

            // checkLoadType returns true when it showed a dialog, and that dialog's button starts
            // biometric login; only when it returns false is the prompt started here at once.
            val didLoadFragment = checkLoadType(
                requireActivity().intent,
                clickListenerForBiometric
            )
            if (!didLoadFragment) {
                biometricLogin(requireContext())
            }
        }

        //default keyboard action listener
        this.view?.findViewById<TextInputEditText>(R.id.loginPasswordEditText)
            ?.setOnEditorActionListener(editorAction)
        // Both secret fields share one listener, so pressing Done on either one submits the login.
        this.view?.findViewById<TextInputEditText>(R.id.loginPasscodeEditText)
            ?.setOnEditorActionListener(editorAction)

        // provider login link
        this.view?.findViewById<ProviderInView>(R.id.loginProviderIn)?.let { providerInView ->
            providerInView.setup(this) { fragment ->
                zimmerActivity { activity ->
                    activity.loadFragment(fragment, true)
                }
            }
        }
    }

    /**
     * Handles only IME_ACTION_DONE coming from a TextInputEditText; it hides the keyboard, logs in
     * with that field's text and returns true to consume the event. Any other action returns false
     * and falls through to default handling.
     */
    private val editorAction: TextView.OnEditorActionListener =
        TextView.OnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                (v as? TextInputEditText)?.let {
                    hideVKB()
                    loginProcess(it)
                    handled = true
                }
            }
            return@OnEditorActionListener handled
        }

    override fun onResume() {
        super.onResume()
        (activity as? LoginActivity)?.setHasHelpIcon(true)
        // Runs the preamble check on each resume, so a forced update or downtime state is caught
        // even after returning from another screen.
        forceUpdate()
    }

    override fun onHelpButtonPressed(): Boolean {
        return zimmerActivity {
            DialogHelper.loginHelpDialog(it, R.string.log_in_help)
        } != null
    }

    /**
     * Returns true whenever the intent holds a LOAD_TYPE extra, whatever its value, and shows a
     * dialog whose button runs handler. A missing string value or an unknown type shows the system
     * issue dialog. For example, CHANGE_PASSWORD with key_use_passcode set to true shows the
     * passcode success message. Returns false when the extra is absent.
     */
    fun checkLoadType(intent: Intent, handler: View.OnClickListener?): Boolean {
        return if (intent.hasExtra(LOAD_TYPE)) {
            val loadType = intent.getStringExtra(LOAD_TYPE)
            when (loadType) {
                null -> {
                    DialogHelper.systemIssueDialog(requireActivity(), handler)
                }
                LOAD_TYPE_CHANGE_PASSWORD -> {
                    // Besides choosing the message, this call also updates which secret field is
                    // visible.
                    if (checkUsePasscode()) {
                        DialogHelper.alertDialog(
                            requireActivity(),
                            R.string.success,
                            R.string.gen_okay,
                            R.string.activate_login_with_passcode,
                            R.drawable.ic_icon_success_checkmark,
                            handler
                        )
                    } else {
                        DialogHelper.alertDialog(
                            requireActivity(),
                            R.string.success,
                            R.string.gen_okay,
                            R.string.activate_login_with_password,
                            R.drawable.ic_icon_success_checkmark,
                            handler
                        )
                    }
                }
                LOAD_TYPE_CHANGE_USERNAME -> {
                    val encryptedSharedPreferences = EncryptedPreferences.getSharedPreferences()
                    val username =
                        encryptedSharedPreferences.getString("key_username", null)
                    // With no saved username there is nothing to show in the forgot-username
                    // dialog, so the system issue dialog is used instead.
                    if (username != null) {
                        DialogHelper.forgotUsernameDialog(requireActivity(), username, handler)
                    } else {
                        DialogHelper.systemIssueDialog(requireActivity(), handler)
                    }
                }
                else -> {
                    DialogHelper.systemIssueDialog(requireActivity(), handler)
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * Function to login with biometric
     */
    private fun biometricLogin(context: Context) {

        // Biometric auth start
        if (BiometricHelper.canAuthWithBiometric()) {

            // The main executor delivers the prompt callbacks on the UI thread, where loginProcess
            // and the dialogs it starts have to run.
            val executor = ContextCompat.getMainExecutor(ZimmerApplication.app)
            val biometricPrompt =
                BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
                    // Only success is overridden; errors and failed attempts keep the base
                    // callback's behaviour, so this screen just stays as it is.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        val encryptedSharedPreferences = EncryptedPreferences.getSharedPreferences()
                        val username = encryptedSharedPreferences.getString(
                            "key_username", null
                        )
                        val password = encryptedSharedPreferences.getString(
                            "key_password", null
                        )
                        // Biometric success stands in for typing: the username and password saved
                        // in encrypted preferences are sent through the same login path as typed
                        // values.
                        loginProcess(username = username!!, password = password!!)
                    }
                })

            biometricPrompt.authenticate(getPromptInfo(context))
        }
    }

    private fun getPromptInfo(context: Context): BiometricPrompt.PromptInfo {
        // BiometricPrompt requires negative button text when device credentials are not allowed;
        // the cancel label here closes the prompt.
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(context.getString(R.string.app_name))
            .setSubtitle(context.getString(R.string.log_in))
            .setNegativeButtonText(context.getString(R.string.messages_camera_cancel))
            .build()
    }

    /**
     * Shows the passcode or the password field depending on the saved setting
     * and returns whether the passcode is used
     */
    fun checkUsePasscode(): Boolean {
        val encryptedSharedPreferences = EncryptedPreferences.getSharedPreferences()
        // With no saved value the flag defaults to false, so the password field is shown.
        val usePasscode = encryptedSharedPreferences.getBoolean("key_use_passcode", false)
        if (usePasscode) {
            view?.findViewById<TextInputLayout>(R.id.loginPasswordEditLayout)?.let {
                it.visibility = View.GONE
            }
            view?.findViewById<TextInputLayout>(R.id.loginPasscodeEditLayout)?.let {
                it.visibility = View.VISIBLE
            }
        } else {
            view?.findViewById<TextInputLayout>(R.id.loginPasswordEditLayout)?.let {
                it.visibility = View.VISIBLE
            }
            view?.findViewById<TextInputLayout>(R.id.loginPasscodeEditLayout)?.let {
                it.visibility = View.GONE
            }
        }
        return usePasscode
    }

    /**
     * Function to check the validate the password and check the network connection
     */
    private fun loginProcess(et: TextInputEditText?) {
        // Connectivity is checked before the fields; with no network only the internet dialog is
        // shown and nothing is validated or sent.
        if (!Global.isNetworkConnected(requireActivity())) {
            DialogHelper.internetCheckDialog(requireActivity())
        } else if (et?.text?.toString()?.isEmpty() == true || view?.findViewById<TextInputEditText>(
                R.id.etUsername
            )?.text?.toString()?.isEmpty() == true
        ) {
            // Shown when either the secret field or the username field is empty; no request is
            // made.
            DialogHelper.alertDialog(
                requireActivity(),
                R.string.gen_error_sorry,
                R.string.gen_okay,
                R.string.login_error_empty,
                R.drawable.ic_icon_alert_exclamation
            )
        } else {
            // The username is read from the view again here, after the emptiness check has passed.
            loginProcess(
                username = view?.findViewById<TextInputEditText>(R.id.etUsername)?.text.toString(),
                password = et?.text.toString()
            )
        }
    }

    @Suppress("LongMethod")
    private fun loginProcess(username: String, password: String) {
        // Observes the login LiveData: Loading blocks touch input, Success restores it and hands
        // off to LoginProcess.onLoginSuccess, and Error restores it before branching.
        zimmerActivity { activity ->
            val process = LoginProcess(activity, true, true)
            process.login(username, password).observe(activity, {
                when (it) {
                    is Resource.Loading -> {
                        activity.enableTouch(false)
                    }
                    is Resource.Success -> {
                        activity.enableTouch(true)
                        LoginProcess.onLoginSuccess(activity)
                    }
                    is Resource.Error -> {
                        activity.enableTouch(true)
                        // A ConfirmIdentity response is not reported as a failure; it starts
                        // identity confirmation, reusing the same LoginProcess instance.
                        if (it.error.response is LoginProcess.LoginStatus.ConfirmIdentity) {
                            confirmIdentity(process = process)
                        } else {
                            LoginProcess.handleLoginErrors(activity, it.error)
                        }
                    }
                }
            })
        }
    }

    @Suppress("LongMethod")
    internal fun confirmIdentity(process: LoginProcess) {
        // Phone number and country code come from the stored JWT claims, and activateLogin is
        // observed with them. Loading and Error toggle touch through the fragment's enableTouch,
        // and Success finishes the login like a normal sign-in.
        zimmerActivity { activity ->
            val viewModel = activity.getViewModel(ConfirmIdentityViewModel::class.java)
            val phoneNumber = EncryptedPreferences.getJwtClaims().phoneNumber
            val countryCode = EncryptedPreferences.getJwtClaims().countryCode
            val activationProcess = ActivationProcess(activity)
            process.activateLogin(
                phone = phoneNumber,
                countryCode = countryCode
            ).observe(activity, {
                when (it) {
                    is Resource.Loading -> {
                        enableTouch(false)
                    }
                    is Resource.Success -> {
                        LoginProcess.onLoginSuccess(activity)
                    }
                    is Resource.Error -> {
                        enableTouch(true)
                        when (it.error.response) {
                            is ConfirmIdentityFragmentState.TryAgainClicked -> {
                                // Try again sends a new confirmation code to the same number,
                                // toggling the activity's touch state as the request moves through
                                // its stages. viewModel.triedAgain runs right after the request
                                // starts, without waiting for its result.
                                activationProcess.sendLoginConfirmationCode(
                                    phoneNumber,
                                    countryCode
                                ).observe(activity, { result ->
                                    when (result) {
                                        is Resource.Success -> {
                                            activity.enableTouch(true)
                                        }
                                        is Resource.Error -> {
                                            activity.enableTouch(true)
                                            // An error whose status is ConfirmIdentity still means
                                            // the code step goes on, so only other errors show the
                                            // system issue dialog.
                                            if (result.error.response !is ActivationProcess.ActivationStatus.ConfirmIdentity) {
                                                DialogHelper.systemIssueDialog(activity)
                                            }
                                        }
                                        Resource.Loading -> {
                                            activity.enableTouch(false)
                                        }
                                    }
                                })
                                viewModel.triedAgain()
                            }
                            is HealthPermissionFragmentState.RequiresSignIn, is HealthPermissionFragmentState.RequestPermission -> {
                                val healthPermissionFragmentTag =
                                    HealthPermissionFragment::class.simpleName
                                val fragment = activity.supportFragmentManager
                                    .findFragmentByTag(healthPermissionFragmentTag)
                                // A new health permission screen is loaded only if none is found
                                // by its class-name tag or the one found is not visible, so
                                // repeated states do not stack copies.
                                if (fragment == null || !fragment.isVisible) {
                                    activity.loadFragment(HealthPermissionFragment())
                                }
                            }
                            is DeviceCompatibilityFragmentState.ShowFragment -> {
                                // Show the device compatibility screen.
                                activity.loadFragment(DeviceCompatibilityFragment())
                            }
                            else -> {
                                // Any other error state goes to the shared activation error
                                // handling.
                                ActivationProcess.handleActivationErrors(activity, it.error)
                            }
                        }
                    }
                }
            })
        }
    }

    private fun forceUpdate() {
        // Observes the preamble check with this fragment as lifecycle owner: ForceUpdate shows the
        // force update dialog, Downtime loads the downtime screen, and every other state is
        // ignored.
        PreambleManager.checkPreamble().observe(this@LoginFragment, {
            when (it) {
                is PreambleState.ForceUpdate -> {
                    DialogHelper.forceUpdateDialog(activity)
                }
                is PreambleState.Downtime -> {
                    zimmerActivity { activity ->
                        activity.loadFragment(DowntimeFragment(), true)
                    }
                }
                else -> Unit
            }
        })
    }

    companion object {
        /**
         * Intent extra key and the two values that checkLoadType recognizes; the activity starting
         * this screen sets them.
         */
        const val LOAD_TYPE = "LOAD_TYPE"
        const val LOAD_TYPE_CHANGE_PASSWORD = "CHANGE_PASSWORD"
        const val LOAD_TYPE_CHANGE_USERNAME = "CHANGE_USERNAME"
    }
}
