/*
 * Lets the user set a new credential, either a passcode or a password depending on usePasscode.
 * The continue button runs continueListener. In password mode, verifyPassword leads to
 * onValidPassword, then to the server check in validatePassword, and then to createPassword. In
 * passcode mode, verifyPasscode leads to onValidPasscode, which goes straight to createPassword.
 * createPassword calls changePasswordAndLogin with the stored username and finishes the login on
 * success.
 */
package com.calvirio.login

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputEditText
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.Resource
import com.calvirio.network.security.PasswordValidateResponse
import com.calvirio.network.security.SecurityApi
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.getEnabled
import com.calvirio.utils.lazyPreferenceBoolean
import com.calvirio.widgets.DashUnderlineInputEditText

class ChangePasswordActivity: ZimmerActivity(),
    PassphraseAware,
    BasicPasscodeAwareness,
    BasicPasswordAwareness {
    /**
     * Backed by the key_use_passcode preference through lazyPreferenceBoolean, with the
     * SimplePatientPasscode getEnabled check as the supplied block. The value picks which
     * container is shown and which field's text reaches createPassword.
     */
    override val usePasscode: Boolean by lazyPreferenceBoolean("key_use_passcode") {
        getEnabled("SimplePatientPasscode")
    }

    override val viewResID: Int? = R.layout.activity_change

    override val viewType: ViewType
        get() = ViewType.CURVED_HEADER

    override fun onInitialize() {
        findViewById<Button>(R.id.btnContinue).setOnClickListener(continueListener)
        // Exactly one of the two containers is made visible. Only the visible mode's confirm field
        // gets setDoneEditingListener.
        if (usePasscode) {
            findViewById<RelativeLayout>(R.id.setPasswordSettingsContainer)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.setPasscodeContainer)?.visibility = View.VISIBLE
            findViewById<DashUnderlineInputEditText>(R.id.setPasswordConfirmPasscodeEditText)?.apply {
                setDoneEditingListener()
            }
        } else {
            findViewById<RelativeLayout>(R.id.setPasswordSettingsContainer)?.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.setPasscodeContainer)?.visibility = View.GONE
            //Hide validation text views when entry is provided
            findViewById<TextInputEditText>(R.id.setPasswordEditText)?.apply {
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // afterTextChanged runs after onTextChanged. Clearing the field therefore
                        // shows the empty-password error and hides the keyboard, while
                        // onTextChanged skips the hide for empty text.
                        if (TextUtils.isEmpty(s.toString())) {
                            findViewById<RelativeLayout>(R.id.setPasswordErrorLayout)?.visibility = View.VISIBLE
                            hideVKB()
                            findViewById<TextView>(R.id.setPasswordErrorText)?.text = resources.getString(R.string.password_auth_new_password_empty)
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Any typed character hides the new-password error, including one set by
                        // onPasswordError or validatePassword.
                        if (s.toString().isNotEmpty()) {
                            findViewById<RelativeLayout>(R.id.setPasswordErrorLayout)?.visibility = View.GONE
                        }
                    }
                })
            }
            findViewById<TextInputEditText>(R.id.setPasswordConfirmEditText)?.apply {
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {

                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Typing here only hides the confirm error. An empty confirm field is
                        // reported later, by verifyPassword.
                        if (s.toString().isNotEmpty()) {
                            findViewById<RelativeLayout>(R.id.setPasswordConfirmErrorContainer)?.visibility = View.GONE
                        }
                    }
                })
            }
            findViewById<TextInputEditText>(R.id.setPasswordConfirmEditText)?.apply {
                setDoneEditingListener()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume so the title is applied again each time the screen returns to the
        // foreground.
        setToolbarTitleString(R.string.password_change_password_capitalized)
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }

    override fun onPasswordError(@StringRes message: Int) {
        // Shows the message under the new-password field. The confirm field's error is handled by
        // onConfirmError.
        val setPasswordErrorLayout: RelativeLayout? = findViewById(R.id.setPasswordErrorLayout)
        val setPasswordErrorText: TextView? = findViewById(R.id.setPasswordErrorText)

        setPasswordErrorLayout?.visibility = View.VISIBLE
        setPasswordErrorText?.setText(message)
    }

    override fun onConfirmError(@StringRes message: Int) {
        val setPasswordErrorLayout: RelativeLayout? = findViewById(R.id.setPasswordConfirmErrorContainer)
        val setPasswordErrorText: TextView? = findViewById(R.id.setPasswordConfirmPasswordErrorText)
        setPasswordErrorLayout?.visibility = View.VISIBLE
        setPasswordErrorText?.setText(message)
    }

    /**
     * Reached only after the local checks pass and a network is present, so the server call in
     * validatePassword follows valid input.
     */
    override fun onValidPassword(password: String) = validatePassword(password)

    override val passwordEditText: TextView
        get() = findViewById<TextInputEditText>(R.id.setPasswordEditText)
    override val passwordConfirmEditText: TextView
        get() = findViewById<TextInputEditText>(R.id.setPasswordConfirmEditText)
    override val passcodeConfirmErrorContainer: ViewGroup?
        get() = findViewById<RelativeLayout>(R.id.setPasscodeConfirmErrorContainer)
    override val passcodeConfirmEditText: TextView
        get() = findViewById<DashUnderlineInputEditText>(R.id.setPasswordConfirmPasscodeEditText)
    override val passcodeEditText: TextView
        get() = findViewById<DashUnderlineInputEditText>(R.id.setPasscodeEditText)

    private fun validatePassword(password: String) {
        // The server checks the password before it is set. Loading disables touch, both Success
        // and Error re-enable it, and only Success moves on to createPassword.
        val securityApiResponseDataMutableLiveData = SecurityApi.postValidatePassword(password)
        securityApiResponseDataMutableLiveData.observe(this) { resource ->
            when (resource) {
                is Resource.Success -> {
                    enableTouch(true)
                    createPassword(password)
                }
                is Resource.Error -> {
                    enableTouch(true)
                    val statusCode = resource.error.statusCode
                    // A 401 status shows the timeout dialog instead of a field error.
                    if (statusCode == 401) {
                        DialogHelper.timeOutDialog(this)
                    } else {
                        if (resource.error.response != null) {
                            // Only the first entry of errorList is shown. If errorList has two
                            // messages, the text is the first one. The text is empty when the
                            // response is not a PasswordValidateResponse or the list is empty.
                            val errorMsg = (resource.error.response as? PasswordValidateResponse)?.errorList?.getOrNull(0) ?: ""
                            findViewById<RelativeLayout>(R.id.setPasswordErrorLayout)?.visibility = View.VISIBLE
                            // The error icon is hidden for server messages. The layout and text
                            // are shown as they are for local errors.
                            findViewById<ImageView>(R.id.setPasswordErrorIcon)?.visibility = View.GONE
                            findViewById<TextView>(R.id.setPasswordErrorText)?.text = errorMsg
                        } else {
                            // An error with no response body falls back to the generic
                            // system-issue dialog.
                            DialogHelper.systemIssueDialog(this)
                        }
                    }
                }
                is Resource.Loading -> enableTouch(false)
            }
        }
    }

    private fun createPassword(password: String) {
        // The username comes from encrypted preferences and becomes an empty string when missing.
        val username = EncryptedPreferences.sharedPreferences.getString("key_username", "") ?: ""
        // Loading disables touch. Success completes the login through onLoginSuccess, and Error
        // goes to handleLoginErrors.
        LoginProcess(this, false, true).changePasswordAndLogin(username, password).observe(this) { resource ->
            when (resource) {
                is Resource.Success -> LoginProcess.onLoginSuccess(this)
                is Resource.Error -> LoginProcess.handleLoginErrors(this, resource.error)
                is Resource.Loading -> enableTouch(false)
            }
        }
    }

    /**
     * The passcode path skips postValidatePassword. Once verifyPasscode passes, the passcode is
     * sent straight to changePasswordAndLogin as the new password.
     */
    override fun onValidPasscode(passcode: String) = createPassword(passcode)
}
