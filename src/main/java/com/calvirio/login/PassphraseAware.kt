/*
 * Lets a screen check either a passcode or a password. The continue click and the keyboard Done
 * action both call verify, which hides the keyboard and then picks verifyPasscode or
 * verifyPassword from usePasscode. Both listener properties are getters, so each read builds a new
 * listener.
 */
package com.calvirio.login

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.calvirio.HideKeyboard

interface PassphraseAware : HideKeyboard, PasscodeAware, PasswordAware {
    val continueListener: View.OnClickListener get() = View.OnClickListener {
        verify()
    }
    /**
     * Returning true consumes the Done action. Any other action returns false and is left to the
     * view's default handling.
     */
    val actionListener: TextView.OnEditorActionListener get() = TextView.OnEditorActionListener { _, action, _ ->
        when (action) {
            EditorInfo.IME_ACTION_DONE -> {
                verify()
                true
            }
            else -> false
        }
    }

    fun TextView.setDoneEditingListener() {
        setOnEditorActionListener(actionListener)
    }

    val usePasscode: Boolean
    fun verify() {
        hideVKB()
        when(usePasscode) {
            true -> verifyPasscode()
            false -> verifyPassword()
        }
    }
}
