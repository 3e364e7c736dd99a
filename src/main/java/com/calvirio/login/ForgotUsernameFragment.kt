/*
 * Username-recovery entry screen; Continue hands this fragment to ForgotActivity, where its type
 * selects the request that sends date of birth. Unlike the password screen it does not hide the
 * keyboard, and a missing Continue button throws through the !!.
 */
package com.calvirio.login

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.widgets.ProviderInView

class ForgotUsernameFragment : ZimmerFragment() {

    override val viewResID = R.layout.fragment_forgot_username

    override fun onBindViewModel(view: View) {
        this.view?.apply {
            findViewById<AppCompatButton>(R.id.btnContinue)!!.setOnClickListener { submit() }
            findViewById<ProviderInView>(R.id.providerIn)?.let {
                it.setup(this@ForgotUsernameFragment) { fragment ->
                    zimmerActivity { it.loadFragment(fragment, true) }
                }
            }
        }
    }

    private fun submit() {
        (activity as? ForgotActivity)?.callActivateToConfirmIdentity(this)
    }
}
