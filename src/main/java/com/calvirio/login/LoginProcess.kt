/*
 * Runs the app's login sequence and turns each outcome into the next screen or dialog. The public
 * entry points build chains of LiveData steps through AppHelper.doUntilFailure: credential login,
 * token check, activation by confirmation code, and password change. Each chain ends in
 * verifyToLogin. A failed step reports its reason as a Resource.Error whose ZimmerError response
 * holds a LoginStatus or fragment state. handleLoginErrors reads that response to choose an
 * activity, fragment or dialog. Most checks re-read the JWT claims from EncryptedPreferences, so
 * they see whatever claims are stored when the step runs.
 */
package com.calvirio.login

import android.app.Activity
import android.content.Intent
import android.text.SpannableString
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.home.HomeActivity
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.login.LoginApi
import com.calvirio.network.login.LoginResponse
import com.calvirio.network.patient.ConfigApi
import com.calvirio.network.patient.DeviceIdRepository
import com.calvirio.network.security.LoginProcessApi
import com.calvirio.network.security.SecurityApi
import com.calvirio.utils.AppHelper
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import kotlin.jvm.JvmStatic

/**
 * The two flags decide whether the health-permission and device-compatibility steps do real work;
 * when a flag is false the matching step succeeds at once with SkipFragment.
 */
class LoginProcess constructor(
    val activity: ZimmerActivity,
    showHealthPermission: Boolean,
    showDeviceCompatibility: Boolean
) {
    private val countryConfigViewModel =
        activity.getViewModel(CountryConfigurationViewModel::class.java)

    private val patientViewModel =
        activity.getViewModel(PatientViewModel::class.java)

    private val healthViewModel: HealthFragmentViewModel? =
        if (showHealthPermission) activity.getViewModel(HealthFragmentViewModel::class.java) else null

    private val deviceCompatibilityViewModel: DeviceCompatibilityViewModel? =
        if (showDeviceCompatibility) activity.getViewModel(DeviceCompatibilityViewModel::class.java) else null

    /**
     * Computed only when the device-compatibility step is enabled, because deviceCompatibility()
     * needs both this and its view model to be non-null.
     */
    private val displayMetrics =
        if (showDeviceCompatibility) DeviceCompatibilityFragment.getDisplayMetrics(activity) else null

    fun login(
        username: String,
        password: String
    ): LiveData<Resource<Any>> {
        val loginResult = MediatorLiveData<Resource<Any>>()

        // Takes the token's current value without observing it, so a token that has not arrived
        // yet counts as missing.
        val deviceId = DeviceIdRepository.getFcmToken().value

        // With a token, the API login runs first and verifyToLogin follows it in the same
        // doUntilFailure chain; without one, a bare Error is returned at once and loginResult is
        // never used.
        deviceId?.let { token ->
            AppHelper.doUntilFailure(
                loginResult,
                {
                    LoginApi.login(username, password, token)
                },
                {
                    verifyToLogin()
                }
            )
        } ?: return MutableLiveData(Resource.Error(ZimmerError()))
        return loginResult
    }

    fun loginOrActivate(): LiveData<Resource<Any>> {
        // Example: Registered with FullAccess goes straight to verifyToLogin, while Registered
        // without FullAccess, or UnRegistered, goes through securityLoginProcess.
        val jwtClaims = EncryptedPreferences.getJwtClaims()
        return if (jwtClaims.registrationStatus == UnRegistered) {
            securityLoginProcess()
        } else {
            when {
                jwtClaims.registrationStatus == Registered && jwtClaims.fullAccess == FullAccess -> {
                    verifyToLogin()
                }
                else -> {
                    securityLoginProcess()
                }
            }
        }
    }

    fun activateLogin(phone: String?, countryCode: String?): LiveData<Resource<Any>> {
        val activateLogin = MediatorLiveData<Resource<Any>>()
        // Both values are checked for blankness here, which is what makes the later !! operators
        // hold.
        if (phone.isNullOrBlank().not() && countryCode.isNullOrBlank().not()) {
            AppHelper.doUntilFailure(
                activateLogin,
                {
                    val activate = ActivationProcess(activity)
                    activate.sendLoginConfirmationCode(phone!!, countryCode!!)
                },
                {
                    verifyToLogin()
                }
            )
        } else {
            // An Any() response matches none of the handleLoginErrors cases, so the user sees the
            // system issue dialog.
            activateLogin.value = Resource.Error(ZimmerError(response = Any()))
        }
        return activateLogin
    }

    /**
     * The order of these steps matters: device trust is settled first, then config and patient
     * data load, then the claim rules run, and the two optional screens come last.
     */
    private fun verifyToLogin(): MediatorLiveData<Resource<Any>> {
        val verifyToLogin = MediatorLiveData<Resource<Any>>()
        return AppHelper.doUntilFailure(
            verifyToLogin,
            {
                verifyDeviceTrust()
            },
            {
                countryConfigViewModel.countryConfig
            },
            {
                ConfigApi.getConfig()
            },
            {
                patientViewModel.refreshPatient(false)
            },
            {
                verifyClaimData()
            },
            {
                deviceCompatibility()
            },
            {
                getHealthStatus()
            }
        )
    }

    /**
     * A health state such as RequestPermission or RequiresSignIn is handled in handleLoginErrors
     * when it arrives as an error response, where it loads HealthPermissionFragment.
     */
    private fun getHealthStatus(): LiveData<Resource<HealthPermissionFragmentState>> {
        return healthViewModel?.connectToFitnessApi(activity as Activity)
            ?: MutableLiveData(Resource.Success(HealthPermissionFragmentState.SkipFragment))
    }

    fun changePasswordAndLogin(username: String, password: String): LiveData<Resource<Any>> {
        val changePasswordResult = MediatorLiveData<Resource<Any>>()
        AppHelper.doUntilFailure(
            changePasswordResult,
            {
                SecurityApi.postPasswordChange(password)
            },
            {
                // Logs in again with the new password so that the full verifyToLogin sequence runs
                // after the change.
                login(username, password)
            }
        )
        return changePasswordResult
    }

    /**
     * Only REGISTRATION_COMPLETE counts as success; any other next step is turned into an
     * Unregistered error that carries the step, and failures from the API are passed on unchanged.
     */
    private fun loginProcess(): MediatorLiveData<Resource<Any>> {
        val nextStepUnregistered = MediatorLiveData<Resource<Any>>()
        nextStepUnregistered.addSource(LoginProcessApi.loginProcess()) { activationStateResponse ->
            if (activationStateResponse is Resource.Success && activationStateResponse.data == LoginProcessApi.NextStep.REGISTRATION_COMPLETE) {
                // The cast widens the result to Resource<Any> so that it fits the shared result
                // type of the chain.
                nextStepUnregistered.value = activationStateResponse as Resource<Any>
            } else if (activationStateResponse is Resource.Success) {
                nextStepUnregistered.value =
                    Resource.Error(
                        ZimmerError(
                            response = LoginStatus.Unregistered(activationStateResponse.data as LoginProcessApi.NextStep)
                        )
                    )
            } else {
                nextStepUnregistered.value = activationStateResponse as Resource<Any>
            }
        }
        return nextStepUnregistered
    }

    /**
     * A fully registered user passes at once; a user in the registration workflow goes back
     * through securityLoginProcess, which can run login and this check again; everyone else must
     * confirm their identity.
     */
    private fun verifyDeviceTrust(): LiveData<Resource<Any>> {
        val verifyDeviceTrust = MutableLiveData<Resource<Any>>()
        val jwtClaims = EncryptedPreferences.getJwtClaims()
        return when {
            jwtClaims.registrationStatus == Registered && jwtClaims.fullAccess == FullAccess -> {
                verifyDeviceTrust.value = Resource.Success(Any())
                verifyDeviceTrust
            }
            jwtClaims.registrationWorkflow == RegistrationWorkflow -> {
                securityLoginProcess()
            }
            else -> {
                verifyDeviceTrust.value =
                    Resource.Error(
                        ZimmerError(
                            response = LoginStatus.ConfirmIdentity
                        )
                    )
                verifyDeviceTrust
            }
        }
    }

    /**
     * The checks run in this order, so the first match wins. Example: a Registered clinical-study
     * user with a valid password gets ClinicalStudy, not success.
     */
    private fun verifyClaimData(): LiveData<Resource<Any>> {
        val verifyClaimData = MutableLiveData<Resource<Any>>()
        val jwtClaims = EncryptedPreferences.getJwtClaims()
        when {
            jwtClaims.clinicalStudy == true -> {
                verifyClaimData.value =
                    Resource.Error(
                        ZimmerError(
                            response = LoginStatus.ClinicalStudy
                        )
                    )
            }

            jwtClaims.userType != "Patient" -> verifyClaimData.value =
                Resource.Error(
                    ZimmerError(
                        response = LoginStatus.NonPatientUser
                    )
                )

            // Returns the securityLoginProcess result directly instead of the local LiveData,
            // which therefore stays unset on this path.
            jwtClaims.registrationStatus == UnRegistered -> return securityLoginProcess()

            jwtClaims.registrationStatus == Registered -> {
                // passwordStatus must equal one of the companion strings exactly; any other value,
                // including null, falls to a generic error.
                when (jwtClaims.passwordStatus) {
                    LoginProcess.PasswordChangeRequired -> {
                        verifyClaimData.value =
                            Resource.Error(
                                ZimmerError(
                                    response = LoginStatus.PasswordChange
                                )
                            )
                    }
                    LoginProcess.PasswordStatusValid -> {
                        verifyClaimData.value = Resource.Success(Any())
                    }
                    else -> verifyClaimData.value = Resource.Error(ZimmerError())
                }
            }

            else -> verifyClaimData.value = Resource.Error(ZimmerError())
        }
        return verifyClaimData
    }


    /**
     * First asks the server for the next login step; once registration is complete it logs in
     * again with the stored credentials.
     */
    fun securityLoginProcess(): LiveData<Resource<Any>> {
        val securityLoginProcess = MediatorLiveData<Resource<Any>>()
        AppHelper.doUntilFailure(
            securityLoginProcess,
            {
                loginProcess()
            },
            {
                val username = EncryptedPreferences.getSharedPreferences().getString(USERNAME, null)
                val password = EncryptedPreferences.getSharedPreferences().getString(PASSWORD, null)

                // If either stored credential is missing, the result is LoginRequired, which sends
                // the user back to LoginActivity.
                AppHelper.ifNotNull(username, password) { user: String, pass: String ->
                    login(user, pass)
                }
                    ?: MutableLiveData(Resource.Error(ZimmerError(response = LoginStatus.LoginRequired)))
            }
        )
        return securityLoginProcess
    }

    private fun deviceCompatibility(): LiveData<Resource<DeviceCompatibilityFragmentState>> {
        return AppHelper.ifNotNull(deviceCompatibilityViewModel, displayMetrics) { viewModel, metrics ->
            viewModel.getFragmentState(metrics)
        } ?: MutableLiveData(Resource.Success(DeviceCompatibilityFragmentState.SkipFragment))
    }

    /**
     * These values travel as the response of a ZimmerError, so a step can stop the chain with a
     * reason that handleLoginErrors acts on.
     */
    sealed class LoginStatus {
        data class Unregistered(val activationStep: LoginProcessApi.NextStep) : LoginStatus()
        object ConfirmIdentity : LoginStatus()
        object ClinicalStudy : LoginStatus()
        object NonPatientUser : LoginStatus()
        object PasswordChange : LoginStatus()
        object LoginRequired : LoginStatus()
    }

    companion object {
        /**
         * These are compared directly with string claims from the JWT, so the case and spelling
         * must match what the server sends.
         */
        private const val UnRegistered = "Unregistered"
        private const val RegistrationWorkflow = "RegistrationWorkflow"
        private const val Registered = "Registered"
        private const val FullAccess = "FullAccess"

        /**
         * Keys for the credentials that securityLoginProcess reads back from the encrypted shared
         * preferences.
         */
        private const val PASSWORD = "key_password"
        private const val USERNAME = "key_username"

        private const val PasswordChangeRequired = "Password change required"
        private const val PasswordStatusValid = "Valid"

        fun onLoginSuccess(activity: ZimmerActivity) {
            val intent = Intent(activity, HomeActivity::class.java)
            // finishAffinity afterwards closes every activity in this task below the current one,
            // so the back button cannot return to the login screens.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            activity.startActivity(intent)
            activity.finishAffinity()
        }

        @JvmStatic
        fun handleLoginErrors(activity: ZimmerActivity, error: ZimmerError<*>) {
            // Touch is turned back on before dispatching, so the screen responds again whichever
            // branch runs.
            activity.enableTouch(true)
            val errorResponse = error.response

            when {
                errorResponse is LoginResponse -> {
                    // When the server sends an empty message, a generic help dialog is shown
                    // instead of a blank custom dialog.
                    if (error.base?.errorMessage?.isEmpty() == true) {
                        DialogHelper.loginHelpDialog(activity, R.string.log_in_help)
                    } else {
                        val countryCode = PreambleManager.getProviderCountryCode()
                        // If the provider country code is null, the extra country paragraph and
                        // bolding are skipped, and the dialog shows the server message as plain
                        // text.
                        val countryName = countryCode?.toCountryName()
                        val message =
                            error.base?.errorMessage.orEmpty() + countryName?.let { country ->
                                "\n\n" + activity.getString(
                                    R.string.provider_select_country_message,
                                    country
                                )
                            }.orEmpty()
                        val boldMessage =
                            countryName?.let { message.boldText(it) } ?: SpannableString(message)
                        DialogHelper.customIssueDialog(activity, boldMessage)
                    }
                }
                errorResponse is LoginStatus.Unregistered -> {
                    val intent = Intent(activity, ActivationWelcomeActivity::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                }
                errorResponse is LoginStatus.ClinicalStudy -> {
                    DialogHelper.alertDialog(
                        activity,
                        R.string.gen_error_sorry,
                        R.string.gen_okay,
                        R.string.login_login_error_clinical_android,
                        R.drawable.ic_icon_alert_exclamation
                    )
                }
                errorResponse is LoginStatus.NonPatientUser -> {
                    DialogHelper.alertDialog(
                        activity,
                        R.string.gen_error_sorry,
                        R.string.gen_okay,
                        R.string.login_login_error_clinical_android,
                        R.drawable.ic_icon_alert_exclamation
                    )
                }
                errorResponse is LoginStatus.PasswordChange -> {
                    val intent = Intent(activity, ChangePasswordActivity::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                }
                errorResponse is LoginStatus.LoginRequired -> {
                    val intent = Intent(activity, LoginActivity::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                }
                (errorResponse is HealthPermissionFragmentState.RequestPermission) ||
                        (errorResponse is HealthPermissionFragmentState.RequiresSignIn) -> {
                    // If the fragment with this tag is already visible, the method returns early,
                    // which keeps a second copy from being loaded on top of it.
                    val isVisible =
                        (activity.supportFragmentManager.findFragmentByTag(HealthPermissionFragment::class.simpleName) as Fragment?)?.isVisible
                    if (isVisible == true) {
                            return
                        } else {
                            activity.loadFragment(HealthPermissionFragment())
                        }
                }
                errorResponse is DeviceCompatibilityFragmentState.ShowFragment -> {
                    activity.loadFragment(DeviceCompatibilityFragment())
                }
                else -> {
                    DialogHelper.systemIssueDialog(activity)
                }
            }
        }
    }
}
