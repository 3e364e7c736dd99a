/*
 * Lets the user set a password, or a passcode when the passcode preference is on, as one step of
 * account activation. Binding shows one of two input containers and points the activity's next
 * button at continueListener. In password mode, each keystroke re-checks the requirement rows.
 * verifyPassword runs local checks, then validatePassword asks the server, and only a successful
 * validation leads to createPassword, which posts the change and advances ActivationActivity. The
 * passcode path goes through BasicPasscodeAwareness into onValidPasscode and then straight to
 * createPassword; in both paths touch is disabled while a request is loading.
 */
package com.calvirio.registration

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.ActivationActivity
import com.calvirio.login.BasicPasscodeAwareness
import com.calvirio.login.PassphraseAware
import com.calvirio.login.PassphraseVerification
import com.calvirio.login.PasswordVerification
import com.calvirio.network.Resource
import com.calvirio.network.security.PasswordValidateResponse
import com.calvirio.network.security.SecurityApi
import com.calvirio.utils.AppHelper
import com.calvirio.utils.BiometricHelper
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.utils.getEnabled
import com.calvirio.utils.getTextOrEmpty
import com.calvirio.utils.lazyPreferenceBoolean
import com.calvirio.widgets.DashUnderlineInputEditText

class CreatePasswordFragment : ZimmerFragment(), PassphraseAware, BasicPasscodeAwareness {

    override val viewResID: Int = R.layout.layout_change_password
    override val usePasscode by lazyPreferenceBoolean("key_use_passcode") {
        getEnabled("SimplePatientPasscode")
    }

    override fun onBindViewModel(view: View) {
        enableTouch(true)

        // Change the onclick listener function
        val activity = activity as? ActivationActivity
        // The safe cast means that under any other host activity no next-button listener is
        // installed and the step cannot advance from here.
        activity?.setOnNextPressedListener(continueListener)

        // Exactly one of the two containers is left visible, so the password and passcode inputs
        // never show together.
        if (usePasscode) {
            getPasswordView<RelativeLayout>()?.visibility = View.GONE
            getPasscodeView<RelativeLayout>()?.visibility = View.VISIBLE

            getView()?.findViewById<DashUnderlineInputEditText>(R.id.setPasswordConfirmPasscodeEditText)?.also {
                it.setDoneEditingListener()
            }

        } else {
            getPasswordView<RelativeLayout>()?.visibility = View.VISIBLE
            getPasscodeView<RelativeLayout>()?.visibility = View.GONE

            // Add listener to highlight password requirements
            getPasswordEditText()?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The returned Boolean is ignored here; the call only refreshes the
                    // requirement rows as the user types.
                    validatePasswordRequirements()
                }
                override fun afterTextChanged(s: Editable) { }
            })

            getPasswordConfirmEditText()?.let {
                it.setDoneEditingListener()
            }

        }
    }

    /**
     * Pairs each verification with its requirement row, drops NotEmpty and any check whose row
     * cannot be found, then folds over the rest. Each remaining row is recolored, and the result
     * is true only if every one passed. For example, if only Uppercase fails, that row turns red,
     * the others teal, and the fold returns false. If no pairs remain, the fold returns its start
     * value, true.
     */
    private fun validatePasswordRequirements(): Boolean {
        val password = getPasswordEditText().getTextOrEmpty()
        return PassphraseVerification.newPasswordVerifications(password)
            .map { verification ->
                val view = when (verification) {
                    is PasswordVerification.Create.New.Length -> getRequirementViewLength()
                    is PasswordVerification.Create.New.Uppercase -> getRequirementViewUppercase()
                    is PasswordVerification.Create.New.Lowercase -> getRequirementViewLowercase()
                    is PasswordVerification.Create.New.Number -> getRequirementViewNumber()
                    is PasswordVerification.Create.New.SpecialCharacters -> getRequirementViewSpecialChar()

                    // Not matched to views, this is implicitly tested by checking all of the others
                    is PasswordVerification.Create.New.NotEmpty -> null
                }

                view?.let { verification to it}
            }
            .filterNotNull()
            // Every requirement view is updated, the result tells whether all of them passed
            .fold(true) { allPassed, (verification, requirementView) ->
                setRequirementViewValid(verification.passed, requirementView)
                // setRequirementViewValid runs before this expression, so a failure earlier in the
                // list does not stop later rows from being updated.
                verification.passed && allPassed
            }
    }

    /**
     * A passing row gets the teal check icon and teal text, a failing one the red close icon and
     * red text. A null view or a view without a context is left untouched.
     */
    private fun setRequirementViewValid(valid: Boolean, textView: TextView?) {
        val drawableResource = if (valid) R.drawable.ic_icon_check_teal else R.drawable.ic_close_red
        val colorResource = if (valid) R.color.teal_light else R.color.red
        textView?.context?.let {
            AppHelper.setStartCompoundDrawableWithSize(
                textView,
                it,
                drawableResource,
                R.dimen.text_standard,
            )
            val textColor = ContextCompat.getColor(it, colorResource)
            textView.setTextColor(textColor)
        }
    }

    /**
     * The first failing branch sets the message shown. For example, with all requirements met but
     * an empty confirmation, password_empty_confirm is shown and the server is not called. The
     * offline and success branches yield null, so they show no inline error. The error container
     * is only ever made visible here, never hidden.
     */
    override fun verifyPassword() {
        val password = getPasswordEditText()?.text?.toString()
        val passwordConfirm = getPasswordConfirmEditText()?.text?.toString()

        // Validate the password and its confirmation
        val verification = when {
            !validatePasswordRequirements() -> R.string.password_requirements_not_met
            passwordConfirm.isNullOrEmpty() -> R.string.password_empty_confirm
            password != passwordConfirm -> R.string.password_auth_passwords_do_not_match
            // When the fragment has no context, this branch is skipped and execution falls through
            // to server validation.
            context != null && !Global.isNetworkConnected(requireContext()) -> {
                DialogHelper.internetCheckDialog(activity)
                null
            }
            else -> {
                // Reaching here means passwordConfirm is non-empty and equal to password, so
                // sending the confirmation sends the password.
                validatePassword(passwordConfirm)
                null
            }
        }

        verification?.also { errorMessageResId ->
            getView()?.findViewById<RelativeLayout>(R.id.setPasswordConfirmErrorContainer)?.visibility = View.VISIBLE
            getPasswordConfirmErrorText()?.setText(errorMessageResId)
        }
    }

    private fun validatePassword(password : String){
        // Loading blocks touch until a Success or Error arrives. Only Success moves on to
        // createPassword.
        SecurityApi.postValidatePassword(password).observe(this) { result ->
            if (result is Resource.Loading) {
                enableTouch(false)
            } else if (result is Resource.Success) {
                enableTouch(true)
                createPassword(password)
            } else if (result is Resource.Error) {
                enableTouch(true)
                // Print via error Message from backend
                if (result.error.statusCode == 401)
                    DialogHelper.timeOutDialog(activity)
                else if (result.error.response != null) {
                    // If the body is not a PasswordValidateResponse, r is null and the inline
                    // error text is set to null.
                    val r: PasswordValidateResponse? = result.error.response as? PasswordValidateResponse
                    val errorMessage = r?.errorList?.get(0)

                    getView()?.findViewById<RelativeLayout>(R.id.setPasswordConfirmErrorContainer)?.visibility = View.VISIBLE
                    getPasswordConfirmErrorText()?.text = errorMessage
                }
                else {
                    DialogHelper.systemIssueDialog(activity)
                }
            }
        }
    }

    private fun createPassword(password : String){
        // On Success, touch is not re-enabled here; the flow leaves this step either directly or
        // after the biometric permission dialog's callback runs.
        SecurityApi.postPasswordChange(password).observe(this) { result ->
            if (result is Resource.Loading) {
                enableTouch(false)
            } else if (result is Resource.Success) {
                // if biometrics can be shown, ask for permission before going to the next activation step
                if (BiometricHelper.canShowBiometric()) {
                    DialogHelper.biometricPermissionDialog(activity) {
                        (activity as? ActivationActivity)?.goToNextActivationStep()
                    }
                }
                // otherwise, go to the next activation step back in ActivationActivity
                else {
                    (activity as? ActivationActivity)?.goToNextActivationStep()
                }
            } else if (result is Resource.Error) {
                enableTouch(true)
                if (result.error.statusCode == 401)
                    DialogHelper.timeOutDialog(activity)
                else
                    DialogHelper.systemIssueDialog(activity)
            }
        }
    }

    override val actionListener: TextView.OnEditorActionListener get() {
        // Uses the PassphraseAware version of actionListener.
        return super<PassphraseAware>.actionListener
    }

    override fun verifyPasscode() {
        // Uses the BasicPasscodeAwareness version of verifyPasscode.
        super<BasicPasscodeAwareness>.verifyPasscode()
    }

    override fun onValidPasscode(passcode: String) {
        // Passcodes go straight to the password-change call, without the postValidatePassword
        // check used for passwords.
        createPassword(passcode)
    }

    /**
     * These three getters give BasicPasscodeAwareness this layout's passcode views; each is null
     * until the fragment has a view.
     */
    override val passcodeConfirmEditText: TextView? get() {
        return getView()?.findViewById<TextView>(R.id.setPasswordConfirmPasscodeEditText)
    }

    override val passcodeEditText: TextView? get() {
        return getView()?.findViewById<TextView>(R.id.setPasscodeEditText)
    }

    override val passcodeConfirmErrorContainer: ViewGroup? get() {
        return getView()?.findViewById(R.id.setPasscodeConfirmErrorContainer)
    }

    /**
     * The reified type lets callers pick the view class they expect. The lookup is repeated on
     * every call rather than cached.
     */
    private inline fun <reified T : View> getPasswordView(): T? {
        return getView()?.findViewById(R.id.setPasswordSettingsContainer)
    }

    private inline fun <reified T : View> getPasscodeView(): T? {
        return getView()?.findViewById(R.id.setPasscodeContainer)
    }

    private fun getRequirementViewLength() = getView()?.findViewById<TextView>(R.id.setPasswordValidateLength)
    private fun getRequirementViewUppercase() = getView()?.findViewById<TextView>(R.id.setPasswordValidateUppercase)
    private fun getRequirementViewLowercase() = getView()?.findViewById<TextView>(R.id.setPasswordValidateLowercase)
    private fun getRequirementViewNumber() = getView()?.findViewById<TextView>(R.id.setPasswordValidateNumber)
    private fun getRequirementViewSpecialChar() = getView()?.findViewById<TextView>(R.id.setPasswordValidateSpecialChar)

    /**
     * Password-mode inline errors, from both local checks and the server, are written to this
     * view.
     */
    private fun getPasswordConfirmErrorText() = getView()?.findViewById<TextView>(R.id.setPasswordConfirmPasswordErrorText)

    private fun getPasswordEditText() = getView()?.findViewById<TextInputEditText>(R.id.setPasswordEditText)

    private fun getPasswordConfirmEditText() = getView()?.findViewById<TextInputEditText>(R.id.setPasswordConfirmEditText)

}
