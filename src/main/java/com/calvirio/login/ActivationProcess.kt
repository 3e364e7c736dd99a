package com.calvirio.login

import android.content.Intent
import android.util.DisplayMetrics
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.network.Resource
import com.calvirio.network.ValidationError
import com.calvirio.network.ZimmerError
import com.calvirio.network.security.ActivationApi
import com.calvirio.network.security.ActivationCodeSendRequest
import com.calvirio.network.security.ActivationCodeSendResponse
import com.calvirio.network.security.ActivationCodeValidateResponse
import com.calvirio.utils.AppHelper
import com.calvirio.utils.DialogHelper
import java.util.Calendar
import java.util.Date

/**
 * Activation Process
 */
class ActivationProcess(val activity: ZimmerActivity) {

    /**
     * Both view models come from the activity. The requestId written below is stored on the
     * instance the activity returns.
     */
    private val confirmIdentityViewModel = activity.getViewModel(ConfirmIdentityViewModel::class.java)
    private val deviceCompatibilityViewModel = activity.getViewModel(DeviceCompatibilityViewModel::class.java)
    /**
     * Display metrics are read once at construction and reused for the compatibility probe.
     */
    private val displayMetrics: DisplayMetrics = DeviceCompatibilityFragment.getDisplayMetrics(activity)

    //
    // Account Activation (reg)
    //

    /**
     * Activate Registration
     */
    fun activateRegistration(
        countryCode: String?,
        phone: String?,
        dob: Date?
    ): LiveData<Resource<Any>> {
        // result live data
        val data = MediatorLiveData<Resource<Any>>()

        // missing params?
        dob
            ?: return data.apply {
                // Only a missing dob is caught here. A null or blank phone or country code is
                // rejected later, inside activateAndConfirmId.
                value = Resource.Error(
                    ZimmerError(
                        response = ActivationStatus.MissingPhoneDobError
                    )
                )
            }

        // Steps are passed in order: activation request, device compatibility probe, then login.
        AppHelper.doUntilFailure(
            data,
            { activateWithPhoneAndDob(countryCode, phone, dob) },

            // probe device compatibility
            { deviceCompatibilityViewModel.getFragmentState(displayMetrics) },

            // now just log them in
            { LoginProcess(activity, true, false).loginOrActivate() }
        )

        return data
    }

    /**
     * Send Confirmation Code (to confirm identity)
     */
    fun sendLoginConfirmationCode(
        phone: String?,
        countryCode: String?
    ): LiveData<Resource<Any>> {
        // The device_or_ip request carries no phone or country code. Those two values are only
        // checked and then passed into the ConfirmIdentity status.
        return activateAndConfirmId(
            phone, countryCode,
            ActivationCodeSendRequest(requestType = "device_or_ip")
        )
    }

    /**
     * Activate Forgot Username
     *
     * Sends an activation code request of type `forgot_username`
     */
    fun activateForgotUsername(countryCode: String?, phone: String?, dob: Date?): LiveData<Resource<Any>> {
        // missing dob?
        dob ?: return MediatorLiveData<Resource<Any>>().apply {
            value = Resource.Error(
                ZimmerError(
                    response = ActivationStatus.MissingPhoneDobError
                )
            )
        }

        // get day, month, year separately
        val calendar = Calendar.getInstance().apply { setTime(dob) }
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so March comes back as 2 and is sent as 3. Year and day
        // need no shift.
        val month = calendar.get(Calendar.MONTH).plus(1) // += 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // now, execute activation code request
        return activateAndConfirmId(
            phone, countryCode,
            ActivationCodeSendRequest(
                requestType = "forgot_username",
                phone = phone,
                countryCode = countryCode,
                birthYear = year,
                birthMonth = month,
                birthDay = day
            )
        )
    }

    /**
     * Activate Forgot Password
     *
     * Sends an activation code request of type `forgot_password`
     */
    fun activateForgotPassword(
        username: String?,
        countryCode: String?,
        phone: String?
    ): LiveData<Resource<Any>> {

        // validation
        if (username == null || username.isBlank() ||
            countryCode == null || countryCode.isBlank() ||
            phone == null || phone.isBlank()
        ) {
            // Blank values count as missing. The error is returned without any network call.
            val data = MediatorLiveData<Resource<Any>>()
            return data.apply {
                value = Resource.Error(
                    ZimmerError(
                        response = ActivationStatus.MissingUsernamePhoneError
                    )
                )
            }
        }

        // activate
        return activateAndConfirmId(
            phone, countryCode,
            ActivationCodeSendRequest(
                requestType = "forgot_password",
                phone = phone,
                countryCode = countryCode,
                username = username
            )
        )
    }

    /**
     * Activate With Phone And DOB.
     * @return live data of the activation result
     */
    private fun activateWithPhoneAndDob(
        countryCode: String?,
        phone: String?,
        dob: Date
    ): LiveData<Resource<Any>> {
        // get day, month, year separately
        val calendar = Calendar.getInstance().apply { setTime(dob) }
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so December comes back as 11 and is sent as 12.
        val month = calendar.get(Calendar.MONTH).plus(1) // += 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // now, execute activation code request
        return activateAndConfirmId(
            phone, countryCode,
            ActivationCodeSendRequest(
                requestType = "registration",
                phone = phone,
                countryCode = countryCode,
                birthYear = year,
                birthMonth = month,
                birthDay = day
            )
        )
    }

    /**
     * Activate And Confirm Identity.
     * It always ends the same way:
     * 0. Check the phone number and countryCode are not blank
     * 1. Send an Activation Code Send request
     * 2. On success: ConfirmIdentityFragment, with a Request ID.
     */
    private fun activateAndConfirmId(
        phone: String?,
        countryCode: String?,
        request: ActivationCodeSendRequest
    ) : LiveData<Resource<Any>> {
        // return live data
        val data = MediatorLiveData<Resource<Any>>()

        // check if phone and cc. Else, return an error
        if (phone == null || phone.isBlank() || countryCode == null || countryCode.isBlank()) {
            // This returns a fresh error LiveData and makes no network call. The forgot-password
            // path also ends here with MissingPhoneDobError rather than MissingUsernamePhoneError.
            return MediatorLiveData<Resource<Any>>().apply {
                value = Resource.Error(
                    ZimmerError(
                        response = ActivationStatus.MissingPhoneDobError
                    )
                )
            }
        }

        // make the request. handle success and errors
        data.addSource(ActivationApi.postActivationCodeSend(request)) { activation ->
            // success: send to confirm identity fragment
            if (activation is Resource.Success) {
                // store the request ID for the confirm identity view model
                confirmIdentityViewModel.requestId = activation.data?.requestId
                // The fragment state is forwarded only once the send succeeds. It is attached
                // before the ConfirmIdentity value is set, so any value it delivers straight away
                // is overwritten and ConfirmIdentity is the last emission.
                data.addSource(confirmIdentityViewModel.fragmentState) {
                    // pass the state on
                    if (it != null) {
                        data.value = it
                        // A resend ends this attempt: the next send forwards the states from then on.
                        if (it is Resource.Error) data.removeSource(confirmIdentityViewModel.fragmentState)
                    }
                }

                // now, return the confirm identity error (just for UI)
                data.value = Resource.Error(
                    ZimmerError(
                        response = ActivationStatus.ConfirmIdentity(
                            countryCode, phone, activation.data?.requestId
                        )
                    )
                )
            }

            // error: validation errors
            else if (activation is Resource.Error) {
                // Every API error is mapped to ActivationValidationError. Its list may be null,
                // which handleActivationErrors shows as a system issue.
                data.value = Resource.Error(
                    ZimmerError(
                        response = ActivationStatus.ActivationValidationError(activation.error.base?.validationErrors)
                    )
                )
            } else if (activation == Resource.Loading) {
                // Loading is forwarded so callers can show progress while the send is in flight.
                data.value = Resource.Loading
            }
        }
        return data
    }

    /**
     * Verify Confirmation Code: validates the security code for the given request ID.
     */
    fun verifyConfirmationCode(
        securityCode: String,
        requestId: String?
    ): LiveData<Resource<ActivationCodeValidateResponse>> {

        // user-defined errors (missing code)
        if (securityCode.isBlank()) {
            // A blank code is rejected before any request is made.
            return MutableLiveData(
                Resource.Error(
                    ZimmerError(
                        response = ActivationStatus.MissingCodeError
                    )
                )
            )
        }

        // null request id
        return requestId?.let {
            // A null requestId produces a ZimmerError with no response. handleActivationErrors
            // then falls through to LoginProcess.handleLoginErrors.
            ActivationApi.postActivationCodeValidate(
                securityCode = securityCode,
                requestId = it
            )
        } ?: return MutableLiveData(
            Resource.Error(
                ZimmerError()
            )
        )
    }
    /**
     * These statuses travel inside ZimmerError.response. Even ConfirmIdentity, which follows a
     * successful send, is emitted as Resource.Error so that handleActivationErrors can route it.
     */
    sealed class ActivationStatus {
        object MissingPhoneDobError : ActivationStatus()
        object MissingCodeError : ActivationStatus()
        object MissingUsernamePhoneError : ActivationStatus()
        data class ActivationValidationError(val validationErrors: ArrayList<ValidationError>?) : ActivationStatus()
        /**
         * Both fields are non-null because activateAndConfirmId rejects a null or blank phone and
         * country code before it builds this status.
         */
        data class ConfirmIdentity(val countryCode: String, val phone: String, val requestId: String?) : ActivationStatus()
    }

    /**
     * Companion Object
     */
    companion object {
        /**
         * JvmStatic exposes these as static methods to Java callers.
         */
        @JvmStatic
        fun activationErrorMissingCode(activity: ZimmerActivity) {
            DialogHelper.alertDialog(activity,
                title = R.string.gen_error_sorry,
                button = R.string.gen_okay,
                messageId = R.string.activate_invalid_code,
                iconId = R.drawable.ic_icon_alert_exclamation
            )
        }

        @JvmStatic
        fun activationErrorMissingPhoneDob(activity: ZimmerActivity) {
            DialogHelper.alertDialog(activity,
                title = R.string.gen_error_sorry,
                button = R.string.gen_okay,
                messageId = R.string.activate_invalid_fields,
                iconId = R.drawable.ic_icon_alert_exclamation
            )
        }

        @JvmStatic
        fun activationErrorMissingUsernamePhone(activity: ZimmerActivity) {
            DialogHelper.alertDialog(
                activity,
                title = R.string.gen_error_sorry,
                button = R.string.gen_okay,
                messageId = R.string.forgot_password_validation_fail,
                iconId = R.drawable.ic_icon_alert_exclamation
            )
        }

        /**
         * Common Activation Errors
         * ------------------------
         * Activation errors... we gotta handle these
         */
        @JvmStatic
        fun handleActivationErrors(activity: ZimmerActivity, error: ZimmerError<out Any>) {

            // enable screen touches again [ very important ]
            activity.enableTouch(true)

            // This matches both ActivationStatus values and LoginProcess.LoginStatus.Unregistered.
            // Any other response goes to the login error handler.
            when (val response = error.response) {
                // missing phone and dob?
                is ActivationStatus.MissingPhoneDobError -> {
                    activationErrorMissingPhoneDob(activity)
                }

                // missing username and / or phone
                is ActivationStatus.MissingUsernamePhoneError -> {
                    activationErrorMissingUsernamePhone(activity)
                }

                // activation validation error?
                is ActivationStatus.ActivationValidationError -> {
                    // A null list gives the generic system dialog. An empty list still takes the
                    // custom branch, with an empty message.
                    if (response.validationErrors == null) {
                        DialogHelper.systemIssueDialog(activity)
                    } else {
                        DialogHelper.customIssueDialog(
                            activity,
                            response.validationErrors.joinToString("\n") { it.message ?: "" }
                        )
                    }
                }

                // confirm identity?
                is ActivationStatus.ConfirmIdentity -> {
                    ConfirmIdentityFragment().apply {
                        // The bundle keys are plain strings, so a mismatch with the reading side
                        // is not caught at compile time. requestId may be null.
                        arguments = bundleOf(
                            "com.calvirio.login.confirm.country_code" to response.countryCode,
                            "com.calvirio.login.confirm.phone_number" to response.phone,
                            "com.calvirio.login.confirm.initial_request_id" to response.requestId
                        )
                        activity.loadFragment(this, true)
                    }
                }

                // unregistered? may need to reactivate the user
                is LoginProcess.LoginStatus.Unregistered -> {
                    activity.enableTouch(true)

                    // now let's navigate to ActivationActivity
                    val intent = Intent(activity, ActivationActivity::class.java).apply {
                        putExtra("ACTIVATION_STEP", response.activationStep)
                    }
                    activity.startActivity(intent)
                    // This activity finishes after ActivationActivity starts, so going back does
                    // not return here.
                    activity.finish()
                }

                // all others
                else -> {
                    LoginProcess.handleLoginErrors(activity, error)
                }
            }
        }
    }
}
