/*
 * Shows the code-entry screen for confirming identity and sends the entered code for verification.
 * onBindViewModel reads the country code, phone number and initial request id from the fragment
 * arguments. It shows the formatted number and wires the resend, input and continue controls.
 * submitCode checks that the code has six characters, then calls ActivationProcess with the view
 * model's requestId and observes the result. Results go into the activity-scoped
 * ConfirmIdentityViewModel's fragmentState, or appear as inline error text or a dialog.
 * onBindViewModel must run before submitCode, because it sets requestId.
 */
package com.calvirio.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.google.android.material.textfield.TextInputLayout
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.TouchAware
import com.calvirio.utils.setOnDebounceClickListener
import com.calvirio.widgets.DashUnderlineInputEditText
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

class ConfirmIdentityFragment : ZimmerFragment(), TouchAware {
    override val viewResID = R.layout.fragment_confirm_identity

    /**
     * Each argument is read lazily from the arguments bundle. requireArguments throws if there is
     * no bundle, and a missing key yields null, which is checked when the body text is built.
     */
    private val countryCode: String? by lazy {
        this.requireArguments().getString(CONFIRM_IDENTITY_COUNTRY_CODE)
    }
    private val phoneNumber: String? by lazy {
        this.requireArguments().getString(CONFIRM_IDENTITY_PHONE_NUMBER)
    }
    private val initialRequestId: String? by lazy {
        this.requireArguments().getString(CONFIRM_IDENTITY_INITIAL_REQUEST_ID)
    }
    /**
     * The view model is scoped to the host activity, so fragmentState and requestId can be seen by
     * other observers in the same activity.
     */
    private val viewModel: ConfirmIdentityViewModel by activityViewModels()


    override fun onBindViewModel(view: View) {
        (this.activity as? LoginActivity ?: this.activity as? ActivationWelcomeActivity)?.apply {
            // This toolbar setup runs only when the host is a LoginActivity or an
            // ActivationWelcomeActivity; under any other host it is skipped.
            setHasBackIcon(true)
            setHasHelpIcon(false)
            setIncludeContentTopPadding(false)
            showToolbar(true)
            setToolbarTitleString(R.string.activate_confirm_identity_nav_title)
        }

        (this.activity as? LoginActivity)?.apply {
            // Only under LoginActivity is the header replaced with the "unrecognized" message.
            findViewById<AppCompatTextView>(R.id.confirmIdentityHeader)?.text = getString(R.string.activate_confirm_identity_unrecognized)
        }

        // Every bind overwrites the shared requestId with the argument value, which may be null;
        // verification later sends this value.
        viewModel.requestId = initialRequestId

        requireView().apply {
            findViewById<View>(R.id.resend).setOnDebounceClickListener {
                // A resend is reported as an Error whose response is TryAgainClicked rather than
                // as a Success, so observers must check the response type. The isAdded check
                // ignores clicks after the fragment has been detached.
                if (this@ConfirmIdentityFragment.isAdded) viewModel.fragmentState.value = Resource.Error(ZimmerError(response = ConfirmIdentityFragmentState.TryAgainClicked))
            }

            // The number is shown only when both parts are present; otherwise a system-issue
            // dialog is shown and the body text stays hidden.
            if (countryCode != null && phoneNumber != null) {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.confirmIdentityBodyText)?.visibility = View.VISIBLE
                val phoneNumberUtil = PhoneNumberUtil.createInstance(requireContext())
                // A "+" is prepended and no region is given, so the country code comes from the
                // string itself. For example, "1" and "2025550123" parse as "+12025550123" and
                // display in national form as "(202) 555-0123".
                val formattedLocalPhoneNumber = phoneNumberUtil.parse("+$countryCode$phoneNumber", null).let {
                    phoneNumberUtil.format(it, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
                }
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.confirmIdentityBodyText)?.text = this@ConfirmIdentityFragment.resources.getString(R.string.activate_confirm_identity_desc, formattedLocalPhoneNumber)
            } else {
                DialogHelper.systemIssueDialog(requireActivity())
            }

            // Focusing the input layout hides any earlier error.
            findViewById<TextInputLayout>(R.id.otpLayout).setOnFocusChangeListener { view, b ->
                findViewById<TextView>(R.id.confirmIdentityErrorText)?.isVisible = false
            }
            findViewById<TextView>(R.id.otpInput).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(text: Editable?) {
                    // Any edit also hides the error, so an old message does not stay beside new
                    // input.
                    findViewById<TextView>(R.id.confirmIdentityErrorText)?.isVisible = false
                }
            })
            // The Done key submits, and returning true consumes the action; other actions return
            // false and keep their default handling.
            findViewById<DashUnderlineInputEditText>(R.id.otpInput).setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCode()
                    true
                } else {
                    false
                }
            }

            findViewById<View>(R.id.btnContinue).setOnDebounceClickListener {
                submitCode()
            }
        }

        PreambleManager.getProviderCountryCode()?.let {
            it.toCountryName()?.let { countryName ->
                this.view?.findViewById<TextView?>(R.id.confirmIdentityProviderLocation)?.let { textView ->
                    textView.setText(getString(R.string.provider_select_country_message, countryName).boldText(countryName))
                }
            }
        }
    }

    private fun submitCode() {
        hideVKB()

        val otpInput = requireView().findViewById<DashUnderlineInputEditText>(R.id.otpInput).text.toString()

        // Only a six-character, non-blank entry is sent. For example, "12345" goes to
        // errorWithCode(null) and shows the generic invalid-code text.
        if (otpInput.isNotBlank() && otpInput.length == 6) {
            zimmerActivity { activity ->
                val activationProcess = ActivationProcess(activity)
                // The code is read from the field again instead of reusing otpInput.
                val codeVerificationResult = activationProcess.verifyConfirmationCode(requireView().findViewById<DashUnderlineInputEditText>(R.id.otpInput).text.toString(), viewModel.requestId)

                observeWithTouch(codeVerificationResult, this@ConfirmIdentityFragment) {
                    // Only Success and Error are handled; any other Resource state, such as
                    // Loading, is ignored.
                    when (it) {
                        is Resource.Success -> {
                            viewModel.fragmentState.value = Resource.Success(ConfirmIdentityFragmentState.Complete)
                        }
                        is Resource.Error -> {
                            // A missing-code error is handed to ActivationProcess. Any other error
                            // shows its message inline, or a system-issue dialog when it has no
                            // message.
                            when (it.error.response) {
                                is ActivationProcess.ActivationStatus.MissingCodeError -> ActivationProcess.activationErrorMissingCode(activity)
                                else -> {
                                    val message = it.error.message
                                    when (message != null) {
                                        true -> errorWithCode(message)
                                        else -> {
                                            DialogHelper.systemIssueDialog(activity)
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        } else {
            errorWithCode(null)
        }
    }

    /**
     * Shows the error view with the given text, or with the invalid-code string when null. If the
     * view is gone, the safe calls make this do nothing.
     */
    private fun errorWithCode(errorString: String?) {
        view?.findViewById<TextView?>(R.id.confirmIdentityErrorText)?.isVisible = true
        when (errorString) {
            null -> {
                view?.findViewById<TextView?>(R.id.confirmIdentityErrorText)?.setText(R.string.activate_invalid_code)
            }
            else -> {
                view?.findViewById<TextView?>(R.id.confirmIdentityErrorText)?.text = errorString
            }
        }
    }
}
