/*
 * Password-recovery entry screen. Both the Continue button and the Done key on the phone input
 * call submit, which hides the keyboard and hands this fragment to the hosting ForgotActivity. The
 * activity then reads the entered values from the views itself. The ProviderInView is given a
 * callback that pushes whatever fragment it supplies onto the activity.
 */
package com.calvirio.login

import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.widgets.ProviderInView

class ForgotPasswordFragment : ZimmerFragment() {

    override val viewResID = R.layout.fragment_forgot_password

    override fun onBindViewModel(view: View) {
        this.view?.apply {
            findViewById<AppCompatButton>(R.id.btnContinue)?.setOnClickListener { submit() }
            // Setting the Done action here makes the keyboard show the key the listener below
            // reacts to; returning true consumes it, other actions pass through.
            findViewById<TextInputEditText>(R.id.phoneNumberInput)?.imeOptions = EditorInfo.IME_ACTION_DONE
            findViewById<TextInputEditText>(R.id.phoneNumberInput)?.setOnEditorActionListener { _, i, _ ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    submit()
                    true
                } else false
            }
            findViewById<ProviderInView>(R.id.providerIn)?.let {
                it.setup(this@ForgotPasswordFragment) { fragment ->
                    zimmerActivity { it.loadFragment(fragment, true) }
                }
            }
        }
    }

    private fun submit() {
        // With a host other than ForgotActivity the cast yields null and nothing is submitted.
        hideVKB()
        (activity as? ForgotActivity)?.callActivateToConfirmIdentity(this)
    }
}
