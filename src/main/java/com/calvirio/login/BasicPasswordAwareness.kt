/*
 * Gives password screens a default verifyPassword. It reads both fields as text, or as empty for a
 * null view, and runs the confirmation checks. The first failure is mapped to a string resource
 * and sent to onPasswordError or onConfirmError. When all checks pass, the password reaches
 * onValidPassword only while a network connection is present. Otherwise an internet-check dialog
 * appears on the current activity.
 */
package com.calvirio.login

import android.widget.TextView
import androidx.annotation.StringRes
import com.calvirio.R
import com.calvirio.ZimmerApplication
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.utils.getTextOrEmpty

interface BasicPasswordAwareness : PasswordAware {
    fun onPasswordError(@StringRes message: Int)

    fun onConfirmError(@StringRes message: Int)

    fun onValidPassword(password: String)

    val passwordEditText: TextView?

    val passwordConfirmEditText: TextView?

    override fun verifyPassword() {
        val password = passwordEditText.getTextOrEmpty()
        val confirmPassword = passwordConfirmEditText.getTextOrEmpty()
        val create = PassphraseVerification.confirmationVerifications(password, confirmPassword).firstFailure()

        if (create == null) {
            if (!Global.isNetworkConnected(ZimmerApplication.app)) {
                DialogHelper.internetCheckDialog(ZimmerApplication.app.currentActivity)
            } else {
                onValidPassword(password)
            }
        } else when (create) {
            is PasswordVerification.Create.New -> onPasswordError(when (create) {
                is PasswordVerification.Create.New.NotEmpty -> R.string.password_auth_new_password_empty
                else -> R.string.password_requirements_not_met
            })
            is PasswordVerification.Create.Confirm -> onConfirmError(when (create) {
                is PasswordVerification.Create.Confirm.NotEmpty -> R.string.password_empty_confirm
                is PasswordVerification.Create.Confirm.Equality -> R.string.password_auth_passwords_do_not_match
            })
        }
    }
}
