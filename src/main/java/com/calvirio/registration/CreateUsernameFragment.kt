/*
 * Lets the user choose a username, type it a second time to confirm it, and register it during
 * activation. Each edit to the first field clears the server error text and re-checks three rules
 * (length, spaces and special characters), updating one hint per rule. The host activity's next
 * action and the confirmation field's done action both run verifyUsername. It needs both entries
 * to match, the rules to pass and a network connection before it asks SecurityApi to validate the
 * name. Only a valid answer leads to postUsername; when that succeeds, the name is saved in
 * EncryptedPreferences and the activation moves to its next step.
 */
package com.calvirio.registration

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.ActivationActivity
import com.calvirio.network.Resource
import com.calvirio.network.security.SecurityApi
import com.calvirio.network.security.UsernameValidateResponse
import com.calvirio.utils.AppHelper
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EncryptedPreferences
import com.calvirio.utils.Global
import com.calvirio.utils.getTextOrEmpty
import java.util.regex.Pattern

class CreateUsernameFragment : ZimmerFragment() {

    /**
     * Finding any one of these characters anywhere in the name fails the special-character rule.
     * Letters, digits and underscore are not in the class, so "john_doe1" passes.
     */
    private val regex = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!\\[\\]{}\\-]")

    override val viewResID = R.layout.fragment_create_username

    override fun onBindViewModel(view: View) {
        enableTouch(true)

        (activity as? ActivationActivity)?.apply {
            setOnNextPressedListener {
                verifyUsername()
            }
        }

        this.view?.findViewById<TextInputEditText>(R.id.etUserName)?.apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    // An old server rejection no longer applies once the name is edited, so its
                    // text is hidden.
                    this@CreateUsernameFragment.view?.findViewById<TextView>(R.id.createUsernameErrorText)?.visibility = View.GONE
                    validateUsernameRequirements()
                }
            })
        }

        this.view?.findViewById<TextInputEditText>(R.id.etConfirmUserName)?.apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    // The mismatch error is hidden only when the field has text; clearing the
                    // field leaves the error showing.
                    if (charSequence.toString().isNotEmpty()) {
                        this@CreateUsernameFragment.view?.findViewById<TextView>(R.id.createUsernameConfirmErrorText)?.visibility = View.GONE
                    }
                }
            })
        }

        this.view?.findViewById<TextInputEditText>(R.id.etConfirmUserName)?.apply {
            this.setOnEditorActionListener { _, actionId, _ ->
                return@setOnEditorActionListener when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        verifyUsername()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun validateUsernameRequirements(): Boolean {
        val userName = view?.findViewById<TextInputEditText>(R.id.etUserName)?.getTextOrEmpty().orEmpty()

        // Each pair holds a rule's result and the hint view that displays it. If a hint view is
        // missing, only its styling is skipped; its result still counts toward the overall answer.
        val validResults = listOf(
            Pair(
                userName.length >= 8, view?.findViewById<TextView>(R.id.username_creation_length_hint)
            ),
            Pair(
                !userName.contains(" "), view?.findViewById<TextView>(R.id.username_creation_spaces_hint)
            ),
            Pair(
                !regex.matcher(userName).find(), view?.findViewById<TextView>(R.id.username_creation_chars_hint)
            )
        )

        var areAllValid = true

        // Updates every hint, last to first, and reports whether all requirements are met
        validResults.apply {
            for ((index, pair) in this.withIndex().reversed()) {
                val (value, textView) = pair
                setRequirementViewValid(value, textView)
                // The reversed loop sees the last index first, so the running result starts from
                // that rule and is ANDed with each earlier one. For "ab cd": the chars rule gives
                // true, the spaces rule false and the length rule false, so the result is false.
                // setRequirementViewValid runs before the AND, so every hint is updated either
                // way.
                areAllValid = if (index == lastIndex)
                    value
                else
                    value && areAllValid
            }
        }

        return areAllValid
    }

    private fun setRequirementViewValid(isValid: Boolean, textView: TextView?) {
        val icon = if (isValid) R.drawable.ic_icon_check_teal else R.drawable.ic_close_red
        val textColor = if (isValid) R.color.teal_light else R.color.red

        // A missing hint view or context leaves nothing to style, so the call does nothing.
        textView?.context?.let { context ->
            AppHelper.setStartCompoundDrawableWithSize(
                    textView, context, icon, R.dimen.text_standard)
            textView.setTextColor(ContextCompat.getColor(context, textColor))
        }
    }

    private fun verifyUsername() {
        hideVKB()

        val userName = view?.findViewById<TextView>(R.id.etUserName)?.getTextOrEmpty().orEmpty()
        val confirmedUsername = view?.findViewById<TextView>(R.id.etConfirmUserName)?.getTextOrEmpty().orEmpty()

        // The comparison is exact and case-sensitive: "User1234" and "user1234" count as a
        // mismatch.
        val isSameStringValue = userName.contentEquals(confirmedUsername)

        if (!isSameStringValue) {
            view?.findViewById<TextView>(R.id.createUsernameConfirmErrorText)?.apply {
                visibility = View.VISIBLE
                text = resources.getString(R.string.activate_username_not_match)
            }

        } else {
            // The rules are checked only after the two entries match. A failure here shows no
            // separate message; the red hints are the only feedback.
            if (validateUsernameRequirements()) {
                // A missing activity is handled the same way as having no connection: the
                // internet-check dialog is shown.
                if (activity == null || !Global.isNetworkConnected(activity!!)){
                    DialogHelper.internetCheckDialog(activity)
                } else {
                    validateUsername(confirmedUsername)
                }
            }
        }
    }

    private fun displayValidateUsernameError(error: UsernameValidateResponse) {
        // A suggestion for a name that is not unique takes precedence. Otherwise the server errors
        // are joined with line breaks, so ["a","b"] becomes "a\nb". If neither is present, the
        // generic system-issue dialog is shown instead of inline text.
        val errorMessage = error.notUniqueSuggestion ?: if (error.errorList.isNotEmpty()) error.errorList.joinToString("\n") else ""

        if (errorMessage.isEmpty()) {
            DialogHelper.systemIssueDialog(activity)
            return
        }

        view?.findViewById<TextView>(R.id.createUsernameErrorText)?.apply {
            this.visibility = View.VISIBLE
            text = errorMessage
        }
    }


    private fun validateUsername(username: String) {
        hideVKB()

        // For a valid name, touch stays disabled because updateUsername continues the flow. An
        // invalid answer re-enables touch and shows the reasons inline.
        return SecurityApi.validateUsername(username).observe(this) {
            when (it) {
                is Resource.Loading -> enableTouch(false)
                is Resource.Success -> {
                    if (it.data.isValid) {
                        updateUsername(username)
                    } else {
                        enableTouch(true)
                        displayValidateUsernameError(it.data)
                    }
                }
                is Resource.Error -> {
                    enableTouch(true)
                    // An error response that carries a UsernameValidateResponse is shown the same
                    // way as an invalid Success; any other error body falls back to the generic
                    // dialog.
                    val responseError = it.error.response as? UsernameValidateResponse
                    if (responseError != null) {
                        displayValidateUsernameError(responseError)
                    } else {
                        DialogHelper.systemIssueDialog(activity)
                    }
                }
            }
        }
    }

    private fun updateUsername(username: String) {
        return SecurityApi.postUsername(username).observe(this) {
            when (it) {
                is Resource.Loading -> enableTouch(false)
                is Resource.Success -> {
                    enableTouch(true)
                    // The username is saved under "key_username" before the activity is asked to
                    // advance, so the next step can read it.
                    EncryptedPreferences.getSharedPreferences().edit()?.putString(
                        "key_username",
                        username
                    )?.apply()

                    (activity as? ActivationActivity)?.apply {
                        goToNextActivationStep()
                    }
                }
                is Resource.Error -> {
                    enableTouch(true)

                    // A failure leaves the user on this screen with touch re-enabled, so they can
                    // submit again.
                    DialogHelper.systemIssueDialog(activity)
                }
            }
        }
    }
}
