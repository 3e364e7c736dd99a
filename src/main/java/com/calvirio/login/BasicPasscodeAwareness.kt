/*
 * Gives passcode screens a default verifyPasscode. It reads both fields as text, or as empty when
 * a view is null, then takes the first failure from the new-passcode checks. With no failure, the
 * mismatch error is hidden and the passcode goes to onValidPasscode. An invalid new or confirm
 * entry opens an alert on the current activity, and a mismatch shows
 * passcodeConfirmErrorContainer.
 */
package com.calvirio.login

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvirio.R
import com.calvirio.ZimmerApplication
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.getTextOrEmpty

interface BasicPasscodeAwareness : PasscodeAware {
    fun onValidPasscode(passcode: String)

    val passcodeConfirmErrorContainer: ViewGroup?

    val passcodeEditText: TextView?

    val passcodeConfirmEditText: TextView?

    override fun verifyPasscode() {
        val passcode = passcodeEditText.getTextOrEmpty()
        val confirmPasscode = passcodeConfirmEditText.getTextOrEmpty()

        // A null result means every check passed. That is the only path that reaches
        // onValidPasscode.
        val create = PassphraseVerification.newPasscodeVerifications(passcode, confirmPasscode).firstFailure()
        if (create == null) {
            passcodeConfirmErrorContainer?.visibility = View.GONE
            onValidPasscode(passcode)
        } else when (create) {
            is PasscodeVerification.Create.NewValid,
            is PasscodeVerification.Create.ConfirmValid ->
                DialogHelper.alertDialog(
                    ZimmerApplication.app.currentActivity,
                    R.string.activate_passcode_error_title,
                    R.string.gen_okay,
                    R.string.activate_passcode_error_body,
                    R.drawable.ic_icon_alert_exclamation
                )
            is PasscodeVerification.Create.Equality -> passcodeConfirmErrorContainer?.visibility = View.VISIBLE
        }
    }
}
