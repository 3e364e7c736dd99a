/*
 * Lets a signed-in user change their password or, when usePasscode is set, their passcode, on one
 * settings screen that shows only the matching form. verifyPassword or verifyPasscode first checks
 * the three fields with PassphraseVerification and shows an inline error for the first failing
 * check. If every check passes, login re-authenticates with the old value and stores the token it
 * gets back. For passwords the flow then goes to validatePassword and updatePassword; for
 * passcodes it goes to createPassword through LoginProcess. Each step observes a Resource stream
 * and ends in showSuccessDialog, or in an inline error or dialog chosen by HTTP status.
 */
package com.calvirio.settings

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.calvirio.R
import com.calvirio.login.LoginProcess
import com.calvirio.login.PasscodeVerification
import com.calvirio.login.PassphraseVerification
import com.calvirio.login.PasswordVerification
import com.calvirio.login.PassphraseAware
import com.calvirio.login.firstFailure
import com.calvirio.network.Resource
import com.calvirio.network.login.LoginApi
import com.calvirio.network.patient.DeviceIdRepository
import com.calvirio.network.security.PasswordValidateResponse
import com.calvirio.network.security.SecurityApi
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.Global
import com.calvirio.utils.getEnabled
import com.calvirio.utils.textOrEmpty
import com.calvirio.utils.lazyPreferenceBoolean
import com.calvirio.widgets.DashUnderlineInputEditText
import java.net.HttpURLConnection

/**
 * verifyPassword and verifyPasscode are the PassphraseAware overrides that start a change attempt.
 * The private methods below run only from them, from onBindViewModel or from each other's
 * observers.
 */
class SettingsChangePasswordFragment : SettingsBaseFragment(), PassphraseAware {

    /**
     * This one layout holds both the password container and the passcode container;
     * onBindViewModel decides which of them is visible.
     */
    override val viewResID = R.layout.activity_settings_change_password

    /**
     * Chooses which form onBindViewModel shows and so which verify method has filled fields to
     * read; the lazyPreferenceBoolean delegate is keyed on key_use_passcode and given the
     * getEnabled block.
     */
    override val usePasscode: Boolean by lazyPreferenceBoolean("key_use_passcode") { getEnabled("SimplePatientPasscode") }

    /**
     * Binds the continue button, then shows exactly one of the two containers and wires listeners
     * only on the visible one. Both branches end by setting the toolbar title.
     */
    override fun onBindViewModel(view: View) {
        this.view?.findViewById<Button>(R.id.changePasswordContinueButton)?.setOnClickListener(continueListener)
        if (usePasscode) {
            this.view?.findViewById<RelativeLayout>(R.id.changePasswordSettingsContainer)?.visibility = View.GONE
            this.view?.findViewById<RelativeLayout>(R.id.changePasscodeContainer)?.visibility = View.VISIBLE
            // changePasscodeEditText is the confirm field that verifyPasscode reads, so the done
            // listener sits on the last passcode field.
            this.view?.findViewById<DashUnderlineInputEditText>(R.id.changePasscodeEditText)?.setDoneEditingListener()
        } else {
            this.view?.findViewById<RelativeLayout>(R.id.changePasswordSettingsContainer)?.visibility = View.VISIBLE
            this.view?.findViewById<RelativeLayout>(R.id.changePasscodeContainer)?.visibility = View.GONE
            // Clearing the new-password field hides the keyboard and shows the enter-password
            // error at once. Any non-empty text hides that error again, so the message follows the
            // field as the user edits; for example, typing "a" after an empty field removes it.
            this.view?.findViewById<TextInputEditText>(R.id.changePasswordNewEditText)?.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        if (s.isEmpty()) {
                            hideVKB()
                            newPasswordError(R.string.password_password_enter_android)
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (s.isNotEmpty()) {
                            this@SettingsChangePasswordFragment.view
                                ?.findViewById<RelativeLayout>(R.id.changePasswordNewErrorLayout)?.visibility =
                                View.GONE
                        }
                    }
                })
            // The confirm watcher only hides its error as text appears. An empty confirm field is
            // reported later by verifyPassword with password_empty_confirm.
            this.view?.findViewById<TextInputEditText>(R.id.changePasswordConfirmEditText)?.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {}

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (s.isNotEmpty()) {
                            this@SettingsChangePasswordFragment.view
                                ?.findViewById<RelativeLayout>(R.id.changePasswordConfirmErrorLayout)?.visibility =
                                View.GONE
                        }
                    }
                })
            // As in the passcode form, the done listener goes on the last field of the form.
            this.view?.findViewById<TextInputEditText>(R.id.changePasswordConfirmEditText)?.setDoneEditingListener()
        }
        zimmerActivity?.setToolbarTitleString(R.string.password_change_password_capitalized)
    }

    /**
     * Re-authenticates with the old password or passcode before anything is changed. isPasscode
     * picks both the step after a valid login (createPassword or validatePassword) and which
     * old-field error shows when the credentials are rejected. A stored username and an FCM token
     * are both required, and a missing one ends in the system issue dialog.
     */
    private fun login(password: String, isPasscode: Boolean = false) {
        settingsCallbacks.onToggleProgressIndicator(true)

        val preferences = EncryptedPreferences.sharedPreferences
        val username = preferences.getString("key_username", "") ?: ""
        if (username.isEmpty()) {
            DialogHelper.systemIssueDialog(requireActivity())
            return
        }
        val fcmToken = DeviceIdRepository.fcmToken.value
        if (fcmToken != null) {
            // Loading keeps the indicator on, and Success hides it and branches on response.valid.
            // Error maps status codes: 400 puts the server message under the new-password field.
            // 401 and 404 show a dialog with the server message, falling back to the enter-valid
            // string when the message is null; for example, a 404 with no message shows
            // password_password_enter_valid_android. Any other code shows the system issue dialog.
            LoginApi.login(username, password, fcmToken).observe(this) { resource ->
                if (resource is Resource.Loading) {
                    settingsCallbacks.onToggleProgressIndicator(true)
                } else if (resource is Resource.Success) {
                    settingsCallbacks.onToggleProgressIndicator(false)
                    val response = resource.data
                    if (response.valid) {
                        // The returned token is stored before the next request is made. If storing
                        // fails, the chain stops here with the system dialog and no change request
                        // is sent.
                        if (!EncryptedPreferences.setAuth(response.jwt)) {
                            DialogHelper.systemIssueDialog(requireActivity())
                            return@observe
                        }
                        if (isPasscode) {
                            val passcode = view?.findViewById<DashUnderlineInputEditText>(R.id.changePasscodeNewEditText)
                            // The new-passcode field, not the confirm field, is what gets sent;
                            // verifyPasscode has already run its equality check on the two.
                            createPassword(passcode?.text.toString())
                        } else {
                            validatePassword()
                        }
                    } else {
                        // A login the server rejects as not valid counts as a wrong old value, so
                        // the error goes under the old field of whichever form is in use.
                        hideVKB()
                        if (isPasscode) {
                            oldPasscodeError(R.string.password_password_enter_valid_android)
                        } else {
                            oldPasswordError(R.string.password_password_enter_valid_android)
                        }
                    }
                } else if (resource is Resource.Error) {
                    settingsCallbacks.onToggleProgressIndicator(false)
                    when (resource.error.statusCode) {
                        HttpURLConnection.HTTP_BAD_REQUEST -> {
                            view?.findViewById<RelativeLayout>(R.id.changePasswordNewErrorLayout)?.visibility =
                                View.VISIBLE
                            val error = view?.findViewById<TextView>(R.id.changePasswordNewErrorText)
                            error?.text = resource.error.message
                        }
                        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_NOT_FOUND -> {
                            val errorMessage = resource.error.message
                                ?: resources.getString(R.string.password_password_enter_valid_android)
                            DialogHelper.customIssueDialog(requireActivity(), errorMessage)
                        }
                        else -> {
                            DialogHelper.systemIssueDialog(requireActivity())
                        }
                    }
                }
            }
        } else {
            settingsCallbacks.onToggleProgressIndicator(false)
            DialogHelper.systemIssueDialog(requireActivity())
        }
    }

    /**
     * Each of these error helpers makes one field's error layout visible and sets its text from a
     * string resource.
     */
    private fun oldPasswordError(@StringRes error: Int) {
        view?.findViewById<RelativeLayout>(R.id.changePasswordOldErrorLayout)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.changePasswordOldConfirmErrorText)?.setText(error)
    }

    private fun newPasswordError(@StringRes error: Int) {
        view?.findViewById<RelativeLayout>(R.id.changePasswordNewErrorLayout)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.changePasswordNewErrorText)?.setText(error)
    }

    private fun confirmPasswordError(@StringRes error: Int) {
        view?.findViewById<RelativeLayout>(R.id.changePasswordConfirmErrorLayout)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.changePasswordConfirmErrorText)?.setText(error)
    }

    /**
     * Reads the old, new and confirm password fields. firstFailure returns the first failed check,
     * or null when all checks pass, which leads to the run branch.
     */
    override fun verifyPassword() {
        val old = view?.findViewById<TextView>(R.id.changePasswordOldEditText).textOrEmpty
        val new = view?.findViewById<TextView>(R.id.changePasswordNewEditText).textOrEmpty
        val confirm = view?.findViewById<TextView>(R.id.changePasswordConfirmEditText).textOrEmpty

        firstFailure(
            PassphraseVerification.changePasswordConfirmationVerifications(old, new, confirm),
        )?.let {
            // The specific Create.New.NotEmpty branch must come before the general Create.New
            // branch. when takes the first match, so with the general branch first an empty new
            // password would be reported as unmet requirements.
            when (it) {
                is PasswordVerification.Change.Old.NotEmpty -> {
                    oldPasswordError(R.string.password_enter_old)
                }
                is PasswordVerification.Create.New.NotEmpty -> {
                    newPasswordError(R.string.password_password_enter_android)
                }
                is PasswordVerification.Create.Confirm.NotEmpty -> {
                    confirmPasswordError(R.string.password_empty_confirm)
                }
                is PasswordVerification.Create.Confirm.Equality -> {
                    confirmPasswordError(R.string.password_confirm_not_match)
                }
                is PasswordVerification.Create.New -> {
                    newPasswordError(R.string.password_requirements_not_met)
                }
            }
        } ?: run {
            val context = requireActivity()
            // With no network, the internet check dialog is shown and login is not called.
            if (!Global.isNetworkConnected(context)) {
                DialogHelper.internetCheckDialog(context)
            } else {
                login(old)
            }
        }
    }

    /**
     * Asks the server whether the new password is acceptable before changing it. The value is read
     * from the confirm field, which verifyPassword has already compared with the new one. Touch is
     * disabled while loading, in place of the progress indicator, and on success updatePassword
     * makes the actual change.
     */
    private fun validatePassword() {
        val newPassword = view?.findViewById<TextInputEditText>(R.id.changePasswordConfirmEditText)?.text?.toString()
        if (newPassword != null) {
            SecurityApi.postValidatePassword(newPassword).observe(this) { resource ->
                if (resource is Resource.Loading) {
                    enableTouch(false)
                } else if (resource is Resource.Success) {
                    enableTouch(true)
                    updatePassword(newPassword)
                } else if (resource is Resource.Error) {
                    enableTouch(true)
                    // A 401 shows the timeout dialog. Other errors that carry a response body show
                    // the first entry of its errorList under the new-password field, and errors
                    // without a body show the system issue dialog.
                    if (resource.error.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        DialogHelper.timeOutDialog(requireActivity())
                    } else {
                        if (resource.error.response != null) {
                            val response = resource.error.response as? PasswordValidateResponse
                            val errorMessage = response?.errorList?.firstOrNull()
                            view?.findViewById<RelativeLayout>(R.id.changePasswordNewErrorLayout)?.visibility =
                                View.VISIBLE
                            view?.findViewById<TextView>(R.id.changePasswordNewErrorText)?.text = errorMessage
                        } else {
                            DialogHelper.systemIssueDialog(requireActivity())
                        }
                    }
                }
            }
        }
    }

    /**
     * Last step of both the password flow and the passcode flow. Touching outside does not close
     * the dialog; its OK button dismisses it and calls onBackPress to leave the change screen.
     */
    internal fun showSuccessDialog() {
        Dialog(requireContext()).apply {
            setContentView(R.layout.dialog_message)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setGravity(Gravity.CENTER)
            val dialogTitle: TextView = findViewById(R.id.dialogTitle)
            val dialogMessage: TextView = findViewById(R.id.dialogMessage)
            val dialogButton: TextView = findViewById(R.id.dialogYesButton)
            val dialogIcon: ImageView = findViewById(R.id.dialogIcon)
            dialogIcon.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_icon_success_checkmark)
            dialogTitle.text = resources.getString(R.string.success)
            dialogButton.text = resources.getString(R.string.gen_okay)
            dialogMessage.text = resources.getString(R.string.password_changed)
            dialogButton.setOnClickListener {
                dismiss()
                settingsCallbacks.onBackPress()
            }
            show()
        }
    }

    /**
     * Sends the change once validation has passed. Compared with login, a 401 shows the timeout
     * dialog, and a 404 shows a dialog with the server message, or an empty string when the
     * message is null, in place of a fallback text.
     */
    private fun updatePassword(password: String) {
        SecurityApi.postPasswordChange(password).observe(this) { resource ->
            if (resource is Resource.Loading) {
                settingsCallbacks.onToggleProgressIndicator(true)
            } else if (resource is Resource.Success) {
                settingsCallbacks.onToggleProgressIndicator(false)
                showSuccessDialog()
            } else if (resource is Resource.Error) {
                settingsCallbacks.onToggleProgressIndicator(false)
                val error = resource.error.message ?: ""
                when (resource.error.statusCode) {
                    HttpURLConnection.HTTP_BAD_REQUEST -> {
                        view?.findViewById<RelativeLayout>(R.id.changePasswordNewErrorLayout)?.visibility =
                            View.VISIBLE
                        view?.findViewById<TextView>(R.id.changePasswordNewErrorText)?.text = error
                    }
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        DialogHelper.timeOutDialog(requireActivity())
                    }
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        DialogHelper.customIssueDialog(requireActivity(), error)
                    }
                    else -> {
                        DialogHelper.systemIssueDialog(requireActivity())
                    }
                }
            }
        }
    }

    //region Passcode

    private fun oldPasscodeError(@StringRes error: Int) {
        view?.findViewById<RelativeLayout>(R.id.changePasscodeOldErrorLayout)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.changePasscodeOldErrorText)?.text = resources.getString(error)
    }

    /**
     * This helper uses requireView, while the other error helpers use the nullable view.
     */
    private fun newPasscodeError(@StringRes error: Int) {
        requireView().findViewById<RelativeLayout>(R.id.changePasscodeNewErrorLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.changePasscodeNewErrorText).setText(error)
    }

    private fun confirmPasscodeError(@StringRes error: Int) {
        view?.findViewById<RelativeLayout>(R.id.changePasscodeConfirmErrorLayout)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.changePasscodeConfirmErrorText)?.text = resources.getString(error)
    }

    /**
     * All three passcode errors are cleared first, so after each attempt only the first failing
     * check is shown. The confirm value comes from changePasscodeEditText, the field that got the
     * done listener in onBindViewModel.
     */
    override fun verifyPasscode() {
        hidePasscodeErrors()

        val old = view?.findViewById<TextView>(R.id.changePasscodeOldEditText).textOrEmpty
        val new = view?.findViewById<TextView>(R.id.changePasscodeNewEditText).textOrEmpty
        val confirm = view?.findViewById<TextView>(R.id.changePasscodeEditText).textOrEmpty

        firstFailure(
            PassphraseVerification.changePasscodeVerifications(old, new, confirm),
        )?.let { error ->
            when (error) {
                is PasscodeVerification.Change.OldValid -> {
                    oldPasscodeError(R.string.password_enter_old)
                }
                is PasscodeVerification.Create.NewValid -> {
                    newPasscodeError(R.string.password_password_enter_android)
                }
                is PasscodeVerification.Create.ConfirmValid -> {
                    confirmPasscodeError(R.string.password_empty_confirm)
                }
                is PasscodeVerification.Create.Equality -> {
                    confirmPasscodeError(R.string.activate_passcode_validation_error)
                }
            }
        } ?: run {
            hidePasscodeErrors()
            // When every check passes, the old passcode goes to login with isPasscode set to true,
            // which on success continues to createPassword instead of validatePassword.
            login(old, true)
        }
    }

    /**
     * Hides the old, new and confirm passcode error layouts.
     */
    private fun hidePasscodeErrors() {
        view?.findViewById<RelativeLayout>(R.id.changePasscodeOldErrorLayout)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.changePasscodeNewErrorLayout)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.changePasscodeConfirmErrorLayout)?.visibility = View.GONE
    }

    /**
     * Finishes the passcode change by passing the stored username and the new passcode to
     * LoginProcess.changePasswordAndLogin, inside the block given to zimmerActivity. Success shows
     * the success dialog and a 401 shows the timeout dialog. A LoginProcess.LoginStatus error
     * shows the system dialog, and any other error only hides the progress indicator.
     */
    private fun createPassword(password: String) {
        zimmerActivity {
            val username = EncryptedPreferences.sharedPreferences.getString("key_username", "") ?: ""
            LoginProcess(it, false, false)
                .changePasswordAndLogin(username, password)
                .observe(this) { resource ->
                    if (resource is Resource.Loading) {
                        settingsCallbacks.onToggleProgressIndicator(true)
                    } else if (resource is Resource.Success) {
                        settingsCallbacks.onToggleProgressIndicator(false)
                        showSuccessDialog()
                    } else if (resource is Resource.Error) {
                        settingsCallbacks.onToggleProgressIndicator(false)
                        if (resource.error.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            DialogHelper.timeOutDialog(requireActivity())
                        } else {
                            when (resource.error) {
                                is LoginProcess.LoginStatus -> {
                                    DialogHelper.systemIssueDialog(requireActivity())
                                }
                                else -> Unit
                            }
                        }
                    }
                }
        }
    }

    //endregion

    override fun onClick(v: View) {}
}
