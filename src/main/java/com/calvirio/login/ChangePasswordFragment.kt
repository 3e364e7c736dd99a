/*
 * Lets the user set a new password or, when the passcode flag is on, a numeric passcode, and sends
 * it to the server. onBindViewModel shows the form that matches usePasscode and wires the continue
 * button. The passcode path checks both entries locally and then calls updatePassword. The
 * password path clears old errors and runs the BasicPasswordAwareness check; a valid password is
 * first validated by the server through verifyPasswordApi. Only after that does it reach
 * updatePassword. Both network calls disable touch while loading and show a dialog for 401 or
 * unexpected failures.
 */
package com.calvirio.login

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.network.Resource
import com.calvirio.network.security.PasswordValidateResponse
import com.calvirio.network.security.SecurityApi
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.getEnabled
import com.calvirio.utils.getTextOrEmpty
import com.calvirio.utils.lazyPreferenceBoolean
import com.calvirio.widgets.DashUnderlineInputEditText
import java.net.HttpURLConnection

class ChangePasswordFragment : ZimmerFragment(), PassphraseAware, BasicPasswordAwareness {

    override val viewResID = R.layout.fragment_change_password

    /**
     * Chooses between the passcode form and the password form; the lambda's getEnabled result is
     * passed to lazyPreferenceBoolean along with the preference key.
     */
    override val usePasscode by lazyPreferenceBoolean("key_use_passcode") {
        getEnabled("SimplePatientPasscode")
    }

    /**
     * Looks up views through this.view, not the parameter; if the fragment has no view yet, the
     * safe calls make every step here do nothing.
     */
    override fun onBindViewModel(view: View) {
        if (usePasscode) {
            this.view?.findViewById<RelativeLayout>(R.id.setPasswordSettingsContainer)?.visibility =
                View.GONE
            this.view?.findViewById<RelativeLayout>(R.id.setPasscodeContainer)?.visibility = View.VISIBLE

            // The done-editing listener goes only on the confirm field of the visible form, the
            // last field the user fills in.
            this.view?.findViewById<DashUnderlineInputEditText>(R.id.setPasswordConfirmPasscodeEditText)
                ?.setDoneEditingListener()
        } else {
            this.view?.findViewById<RelativeLayout>(R.id.setPasswordSettingsContainer)?.visibility =
                View.VISIBLE
            this.view?.findViewById<RelativeLayout>(R.id.setPasscodeContainer)?.visibility = View.GONE

            this.view?.findViewById<TextInputEditText>(R.id.setPasswordConfirmEditText)
                ?.setDoneEditingListener()
        }

        this.view?.findViewById<AppCompatButton>(R.id.btnContinue)?.setOnClickListener(continueListener)
    }

    override fun verifyPasscode() {
        val enteredPasscode =
            view?.findViewById<TextView>(R.id.setPasscodeEditText).getTextOrEmpty()
        val confirmPasscode =
            view?.findViewById<TextView>(R.id.setPasswordConfirmPasscodeEditText).getTextOrEmpty()

        // The !! means this needs the view and both layouts to exist, or it throws. Errors from
        // the previous attempt are cleared first, so only the current failure shows.
        view?.findViewById<TextInputLayout>(R.id.setPasscodeEditContainer)!!.errorLayoutClear()
        view?.findViewById<TextInputLayout>(R.id.setPasswordConfirmPasscodeEditContainer)!!
            .errorLayoutClear()

        val verification =
            PassphraseVerification.newPasscodeVerifications(enteredPasscode, confirmPasscode)
        // Only the first failed check is reported, so one error shows at a time. Two entries that
        // each pass but differ give Equality, which puts the mismatch message on the confirm
        // field.
        val failed = verification.firstFailure()

        if (failed != null) {
            when (failed) {
                is PasscodeVerification.Create.NewValid ->
                    errorLayout(
                        view?.findViewById(R.id.setPasscodeEditContainer),
                        R.string.activate_passcode_error_title
                    )
                is PasscodeVerification.Create.ConfirmValid ->
                    errorLayout(
                        view?.findViewById(R.id.setPasswordConfirmPasscodeEditContainer),
                        R.string.activate_passcode_error_title
                    )
                is PasscodeVerification.Create.Equality ->
                    errorLayout(
                        view?.findViewById(R.id.setPasswordConfirmPasscodeEditContainer),
                        R.string.activate_passcode_validation_error
                    )
            }
        } else {
            // The passcode path skips server validation and goes straight to the change request.
            updatePassword(enteredPasscode)
        }
    }

    override fun onPasswordError(message: Int) {
        errorLayout(view?.findViewById(R.id.setPasswordEditLayout), message)
    }

    override fun onConfirmError(message: Int) {
        errorLayout(view?.findViewById(R.id.setPasswordConfirmEditLayout), message)
    }

    override val passwordEditText get() = view?.findViewById<TextView>(R.id.setPasswordEditText)
    override val passwordConfirmEditText get() = view?.findViewById<TextView>(R.id.setPasswordConfirmEditText)

    override fun verifyPassword() {
        view?.findViewById<TextInputLayout>(R.id.setPasswordEditLayout)!!.errorLayoutClear()
        view?.findViewById<TextInputLayout>(R.id.setPasswordConfirmEditLayout)!!.errorLayoutClear()
        // Errors are cleared before the interface's default check runs, so messages it reports
        // replace stale ones.
        super<BasicPasswordAwareness>.verifyPassword()
    }

    override fun onValidPassword(password: String) {
        verifyPasswordApi(password)
    }

    private fun verifyPasswordApi(password: String) {

        // Observed with this fragment as lifecycle owner. Success does not re-enable touch here,
        // because updatePassword starts next and its own states handle touch.
        SecurityApi.postValidatePassword(password).observe(this) { result ->
            when (result) {
                is Resource.Loading -> {
                    enableTouch(false)
                }
                is Resource.Success -> {
                    updatePassword(password)
                }
                is Resource.Error -> {
                    enableTouch(true)
                    when {
                        // A 401 is treated as an expired session, whatever body came back.
                        result.error.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            DialogHelper.timeOutDialog(requireActivity())
                        }
                        result.error.response != null -> {
                            val error = result.error.response
                            // Server messages are joined one per line; a list of "too short" and
                            // "needs a digit" shows as two lines. A body of another type, or a
                            // null list, leaves this null.
                            val formattedError = (error as? PasswordValidateResponse)?.errorList?.joinToString("\n")

                            formattedError?.let {
                                val confirmErrorContainer =
                                    view?.findViewById<RelativeLayout>(R.id.setPasswordConfirmErrorContainer)
                                confirmErrorContainer?.visibility = View.VISIBLE

                                val confirmErrorText =
                                    view?.findViewById<TextView>(R.id.setPasswordConfirmPasswordErrorText)
                                confirmErrorText?.text = it
                            }

                            // An empty list still yields a non-null empty string, so the error
                            // container shows with no text and no dialog appears.
                            if (formattedError == null) {
                                DialogHelper.systemIssueDialog(requireActivity())
                            }
                        }
                        else -> {
                            DialogHelper.systemIssueDialog(requireActivity())
                        }
                    }
                }
            }
        }
    }

    private fun updatePassword(password: String) {
        SecurityApi.postPasswordChange(password).observe(this) { result ->
            when (result) {
                is Resource.Loading -> {
                    enableTouch(false)
                }
                is Resource.Success -> {
                    enableTouch(true)
                    // A missing stored username becomes "" and is treated as blank, so a
                    // successful server change still shows a system-issue dialog instead of
                    // completing.
                    val username =
                        EncryptedPreferences.sharedPreferences.getString("key_username", "") ?: ""
                    if (username.isBlank()) {
                        DialogHelper.systemIssueDialog(requireActivity())
                    } else {
                        // If no activity callback is attached, nothing happens after success.
                        activityCallback?.onComplete(this)
                    }
                }
                is Resource.Error -> {
                    enableTouch(true)
                    if (result.error.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        DialogHelper.timeOutDialog(requireActivity())
                    } else {
                        DialogHelper.systemIssueDialog(requireActivity())
                    }
                }
            }
        }
    }

    /**
     * A null layout is ignored; otherwise the error is turned on and the string resource is
     * resolved and shown.
     */
    private fun errorLayout(textInLayout: TextInputLayout?, @StringRes message: Int) {
        textInLayout?.isErrorEnabled = true
        textInLayout?.error = resources.getString(message)
    }

    /**
     * Turns off the error state and removes its icon. Called before each new check.
     */
    private fun TextInputLayout.errorLayoutClear() {
        isErrorEnabled = false
        errorIconDrawable = null
    }
}
