package com.calvirio.login

import android.content.Intent
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerFragment
import com.calvirio.ZimmerFragmentCallback
import com.calvirio.network.Resource
import com.calvirio.network.security.GetUsernameResponse
import com.calvirio.network.security.SecurityApi
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.widgets.DateOfBirthView
import com.calvirio.widgets.PhoneNumberView

class ForgotActivity : ZimmerActivity(), ZimmerActivity.NoTimeout, ZimmerFragmentCallback {

    override val viewType = ViewType.CURVED_HEADER
    override val viewResID = R.layout.activity_forgot
    override fun onInitialize() {
        setHasBackIcon(true)
        // Any value other than FORGOT_USERNAME, including a missing extra, falls through to the
        // password flow.
        if (intent.getStringExtra(FORGOT_TYPE) == FORGOT_USERNAME) {
            forgotType = FORGOT_USERNAME
            setToolbarTitleString(R.string.forgot_username)
            loadFragment(ForgotUsernameFragment(), false)
        } else {
            forgotType = FORGOT_PASSWORD
            setToolbarTitleString(R.string.login_password_forgot)
            loadFragment(ForgotPasswordFragment(), false)
        }
    }

    /**
     * The default is always overwritten by onInitialize before any request can complete.
     */
    private var forgotType: String = FORGOT_USERNAME

    private var usernameEntered: String? = null

    private fun onIdentityConfirmed() {
        if (forgotType == FORGOT_USERNAME) {
            completeForgotUsername()
        } else {
            // The username entered when the code was requested; the form is no longer shown. If
            // there was none, nothing is stored. commit() writes synchronously.
            usernameEntered?.let {
                EncryptedPreferences.getSharedPreferences().edit().putString("key_username", it).commit()
            }
            val changePasswordFragment = ChangePasswordFragment()
            // Register this activity so onComplete receives the fragment's completion and can
            // return to login.
            changePasswordFragment.setZimmerFragmentCallback(this)
            loadFragment(changePasswordFragment, false)
        }
    }

    fun callActivateToConfirmIdentity(fragment: ZimmerFragment) {
        usernameEntered = findViewById<TextInputEditText>(R.id.usernameInput)?.text?.toString()

        val viewModel = getViewModel(ConfirmIdentityViewModel::class.java)
        // If the phone view is absent or has no number, no request is sent.
        findViewById<PhoneNumberView>(R.id.phoneNumber)
                ?.phoneNumber
                ?.let { (countryCode, phoneNumber) ->
                    val observer: Observer<Resource<*>> = Observer {
                        // Loading blocks touch. Success and Error both re-enable it so the screen
                        // never stays locked.
                        when (it) {
                            is Resource.Success<*> -> {
                                enableTouch(true)
                                onIdentityConfirmed()
                            }
                            is Resource.Loading -> enableTouch(false)
                            is Resource.Error -> {
                                enableTouch(true)
                                val processError = it
                                val errorResponse: Any? = processError.error.response
                                // An error carrying ConfirmIdentity means a further verification
                                // step is needed. Its requestId is passed on with the entered
                                // number.
                                if (errorResponse is ActivationProcess.ActivationStatus.ConfirmIdentity) {
                                    val confirmFragment = ConfirmIdentityFragment()
                                    confirmFragment.arguments = bundleOf(
                                            "com.calvirio.login.confirm.country_code" to countryCode,
                                            "com.calvirio.login.confirm.phone_number" to phoneNumber,
                                            "com.calvirio.login.confirm.initial_request_id" to errorResponse.requestId
                                    )
                                    loadFragment(confirmFragment, true)
                                } else if (errorResponse is ConfirmIdentityFragmentState.TryAgainClicked) {
                                    // Pop the confirmation screen first, then tell the view model
                                    // a retry happened.
                                    onBackPressed()
                                    viewModel.triedAgain()
                                } else {
                                    ActivationProcess.handleActivationErrors(this, processError.error)
                                }

                            }
                        }
                    }

                    val process = ActivationProcess(this)
                    // Any other fragment type sends nothing, and the observer is never attached.
                    if (fragment is ForgotPasswordFragment) {
                        process.activateForgotPassword(usernameEntered, countryCode, phoneNumber)
                                .observe(this, observer)
                    } else if (fragment is ForgotUsernameFragment) {
                        // A null date of birth is passed through unchanged if the view is missing.
                        val dateOfBirth = findViewById<DateOfBirthView>(R.id.dateOfBirth)?.dateOfBirth
                        process.activateForgotUsername(countryCode, phoneNumber, dateOfBirth).observe(this, observer)
                    }
                }
    }

    override fun onComplete(fragment: ZimmerFragment) {
        if (fragment is ChangePasswordFragment) {
            navigateToLogin("CHANGE_PASSWORD")
        }
    }

    companion object {
        const val FORGOT_USERNAME = "forgot_username"
        const val FORGOT_PASSWORD = "forgot_password"
        const val FORGOT_TYPE = "forgot_type"
    }

    private fun completeForgotUsername() {
        val jwtParts = EncryptedPreferences.getJwtClaims()
        // JWT claims pick the path. The forgot-username workflow fetches the username, the
        // registration workflow logs in or activates, and anything else just returns to login.
        if (jwtParts.forgotUsernameWorkflow == "ForgotUsernameWorkflow") {
            SecurityApi.getUsername().observe(this, Observer {
                when (it) {
                    is Resource.Loading -> enableTouch(false)
                    is Resource.Success<*> -> {
                        enableTouch(true)
                        // Throws if the success payload is not a GetUsernameResponse.
                        val data = it.data as GetUsernameResponse
                        EncryptedPreferences.getSharedPreferences().edit().putString("key_username", data.username).commit()
                        navigateToLogin("CHANGE_USERNAME")
                    }
                    is Resource.Error -> {
                        enableTouch(true)
                        // Clear any previously stored username so a stale value is not left behind
                        // on failure.
                        EncryptedPreferences.getSharedPreferences().edit().remove("key_username").commit()
                        navigateToLogin("CHANGE_USERNAME")
                    }
                }
            })
        } else if (jwtParts.registrationWorkflow == "RegistrationWorkflow") {
            LoginProcess(this, true, false)
                    .loginOrActivate()
                    .observe(this, Observer {
                        when (it) {
                            is Resource.Success<*> -> LoginProcess.onLoginSuccess(this)
                            is Resource.Error -> LoginProcess.handleLoginErrors(this, it.error)
                            is Resource.Loading -> enableTouch(false)

                        }
                    })
        } else {
            navigateToLogin("CHANGE_USERNAME")
        }
    }

    private fun navigateToLogin(type: String) {
        val loginActivity = Intent(this, LoginActivity::class.java)
        loginActivity.putExtra("LOAD_TYPE", type)
        startActivity(loginActivity)
        // Finish so Back from login does not return into the forgot flow.
        finish()
    }
}
