/*
 * Checks an email address and an optional postal code entered during activation, then sends them
 * as a profile update. The host activity's next action and the keyboard's done action on the
 * postal field both hide the keyboard and run verifyInput. verifyInput checks both fields, marks
 * an error on each layout that fails, and calls ProfileApi.putProfile only when both pass. While
 * the request is loading, touch is disabled; on success the activation moves to its next step; on
 * error, touch is re-enabled and a message is shown under the email field.
 */
package com.calvirio.registration

import android.graphics.drawable.Drawable
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.ActivationActivity
import com.calvirio.network.Resource
import com.calvirio.network.patient.ProfileApi
import com.calvirio.utils.getTextOrEmpty
import java.util.regex.Pattern

class CreateProfileFragment : ZimmerFragment() {
    /**
     * Loaded once in onBindViewModel and reused by every error state in this fragment.
     */
    private var alertIcon: Drawable? = null

    override val viewResID = R.layout.fragment_create_profile

    override fun onBindViewModel(view: View) {
        alertIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_icon_alert_inline)
        enableTouch(true)

        (activity as? ActivationActivity)?.apply {
            setOnNextPressedListener {
                hideVKB()
                verifyInput()
            }
        }

        this.view?.findViewById<TextInputEditText>(R.id.etPostalCode)?.apply {
            // Returning true consumes the done action; any other action returns false, so the
            // default editor handling still runs.
            setOnEditorActionListener { _, actionId, _ ->
                return@setOnEditorActionListener when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        hideVKB()
                        verifyInput()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun verifyInput() {
        // The email check runs first, and the postal check sits before the && so it is never
        // short-circuited; with the operands swapped, a bad email would stop the postal field from
        // showing its own error.
        var isValid = verifyEmail()
        isValid = verifyPostalCode() && isValid

        if (isValid) {
            val request = ProfileApi.ProfileRequest(
                view?.findViewById<TextView>(R.id.etEmail)?.getTextOrEmpty().orEmpty(),
                view?.findViewById<TextView>(R.id.etPostalCode)?.getTextOrEmpty().orEmpty()
            )

            // Touch stays disabled after Success because the activity moves on to the next step;
            // only the Error branch turns it back on so the user can retry.
            ProfileApi.putProfile(request).observe(this) {
                when (it) {
                    is Resource.Loading -> enableTouch(false)
                    is Resource.Success -> {
                        (activity as? ActivationActivity)?.apply {
                            goToNextActivationStep()
                        }
                    }
                    is Resource.Error -> {
                        enableTouch(true)
                        view?.findViewById<TextInputLayout>(R.id.emailEditLayout)?.apply {
                            isErrorEnabled = true
                            errorIconDrawable = alertIcon

                            // Any server failure is shown on the email layout, using the server's
                            // base message when it has one and the generic system-issue text
                            // otherwise.
                            error = it.error.base?.errorMessage
                                ?: resources.getString(R.string.gen_error_system_issue)
                        }
                    }
                }
            }
        }
    }

    private fun verifyEmail(): Boolean {
        var isValidEmail = false
        val email = view?.findViewById<TextView>(R.id.etEmail)?.getTextOrEmpty().orEmpty()
        // Without the email layout, the email counts as invalid, so no request is sent.
        val layout = view?.findViewById<TextInputLayout>(R.id.emailEditLayout) ?: return false

        when {
            email.isEmpty() -> {
                layout.apply {
                    isErrorEnabled = true
                    errorIconDrawable = alertIcon
                    error = resources.getString(R.string.activate_profile_email_required)
                }
            }
            !isEmail(email) -> {
                layout.apply {
                    isErrorEnabled = true
                    errorIconDrawable = alertIcon
                    error = resources.getString(R.string.activate_profile_email_invalid)
                }
            }
            else -> {
                layout.apply {
                    isErrorEnabled = false
                    errorIconDrawable = null
                }
                isValidEmail = true
            }
        }

        return isValidEmail
    }

    // The postal code is optional: an empty field counts as valid
    private fun verifyPostalCode(): Boolean {
        var isValidPostal = false
        val postalCode = view?.findViewById<TextView>(R.id.etPostalCode)?.getTextOrEmpty().orEmpty()
        // Without the postal layout, the postal code counts as valid and does not block
        // submission.
        val layout = view?.findViewById<TextInputLayout>(R.id.postalCodeEditLayout) ?: return true

        when {
            postalCode.isEmpty() -> {
                layout.apply {
                    isErrorEnabled = false
                    errorIconDrawable = null
                }
                isValidPostal = true
            }
            !isPostalCode(postalCode) -> {
                layout.apply {
                    isErrorEnabled = true
                    errorIconDrawable = alertIcon
                    error = resources.getString(R.string.activate_profile_postal_code_invalid)
                }
            }
            else -> {
                layout.apply {
                    isErrorEnabled = false
                    errorIconDrawable = null
                }
                isValidPostal = true
            }
        }

        return isValidPostal
    }

    private fun isEmail(email: String) : Boolean {
        // The address must match Android's EMAIL_ADDRESS pattern and have at most 64 characters; a
        // well-formed 65-character address gets the invalid message, not the required one.
        return email.matches(Patterns.EMAIL_ADDRESS.toRegex()) && email.length <= 64
    }

    private fun isPostalCode(postalCode: String) : Boolean {
        // The match ignores case and needs 2 to 12 characters: a letter or digit at each end, and
        // up to 10 letters, digits, hyphens or spaces between them. For example, "K1A 0B1"
        // matches, while "A" (too short) and "12-" (ends in a hyphen) fail.
        val PATTERN = Pattern.compile("(?i)^[a-z0-9][a-z0-9\\- ]{0,10}[a-z0-9]$")
        return PATTERN.matcher(postalCode).matches()
    }
}
