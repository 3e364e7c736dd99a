/*
 * Lets a user start activating an account by entering a phone number and a date of birth, with
 * links to the login screen and to a help dialog. The activation result is watched as a Resource
 * stream: Loading blocks touch, Success finishes the login, and Error is either a try-again signal
 * or a general activation error. In the try-again case, the screen stops watching that attempt,
 * steps back, and notifies the shared ConfirmIdentityViewModel. onBackPressed restores the same
 * toolbar flags that onInitialize sets.
 */
package com.calvirio.login

import android.content.Intent
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.Resource
import com.calvirio.network.patient.DeviceIdRepository
import com.calvirio.utils.DialogHelper
import com.calvirio.widgets.DateOfBirthView
import com.calvirio.widgets.PhoneNumberView
import com.calvirio.widgets.ProviderInView
import java.util.Date

class ActivationWelcomeActivity : ZimmerActivity(), ZimmerActivity.NoTimeout {

    override val viewType: ViewType
        get() = ViewType.CURVED_HEADER

    override val viewResID: Int? = R.layout.activity_activation_welcome

    override fun onInitialize() {
        // Runs first in onInitialize, so the device id init is called before any click handler
        // here can start an activation.
        DeviceIdRepository.initDeviceId()
        hasBackIcon = true
        hasHelpIcon = true
        includeContentTopPadding = false
        findViewById<AppCompatTextView>(R.id.loginHere).setOnClickListener {
            // The login screen replaces this one. finish() keeps Back from returning to the
            // welcome screen.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        val activateButton = findViewById<AppCompatButton>(R.id.activateAccount)
        activateButton?.setOnClickListener {
            // The phone number comes back as a pair that is split into country code and number.
            // Either part may be null, as may the date, and all three are passed on unchecked.
            val (countryCode, phone) = findViewById<PhoneNumberView>(R.id.phoneNumber).getPhoneNumber()
            val dateOfBirth = findViewById<DateOfBirthView>(R.id.dateOfBirth).getDateOfBirth()
            activateAccount(countryCode, phone, dateOfBirth)
        }
        val providerInView = findViewById<ProviderInView>(R.id.activateProviderIn)
        providerInView?.let {
            // Fragments chosen in the provider view are loaded through loadFragment with true as
            // the second argument.
            it.setup(this) { fragment -> loadFragment(fragment, true) }
        }
    }

    override fun onHelpButtonPressed(): Boolean {
        DialogHelper.loginHelpDialog(this, R.string.sign_up_help)
        return true
    }

    private fun activateAccount(
        countryCode: String?,
        phone: String?,
        dateOfBirth: Date?
    ) {
        // Fetched before observing so that the try-again branch below can call triedAgain on it.
        val confirmIdentityViewModel: ConfirmIdentityViewModel = this.getViewModel(ConfirmIdentityViewModel::class.java)
        val attempt = ActivationProcess(this)
            .activateRegistration(countryCode, phone, dateOfBirth)
        attempt.observe(this) { resource ->
                when (resource) {
                    is Resource.Loading -> enableTouch(false)
                    is Resource.Success -> LoginProcess.onLoginSuccess(this)
                    is Resource.Error -> {
                        // Only a response equal to TryAgainClicked gets special handling. Any
                        // other error, including a null response, goes to handleActivationErrors.
                        when (resource.error.response) {
                            ConfirmIdentityFragmentState.TryAgainClicked -> {
                                // This attempt ends here; Activate starts the next one.
                                attempt.removeObservers(this)
                                // Observers are removed before stepping back, so later emissions
                                // from this finished attempt reach no handler. The view model is
                                // told afterwards.
                                onBackPressed()
                                confirmIdentityViewModel.triedAgain()
                            }
                            else -> ActivationProcess.handleActivationErrors(this, resource.error)
                        }
                    }
                }
            }
    }

    override fun onBackPressed() {
        // After super handles Back, the toolbar flags and title are reset to the welcome screen's
        // state. A loaded fragment could otherwise leave its own title or icons showing.
        super.onBackPressed()
        hasBackIcon = true
        hasHelpIcon = true
        includeContentTopPadding = false
        setToolbarTitleString(null)
    }
}
