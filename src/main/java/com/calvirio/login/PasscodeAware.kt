/*
 * Contract for checking a passcode, which PassphraseAware.verify calls when usePasscode is true.
 */
package com.calvirio.login

interface PasscodeAware {
    fun verifyPasscode()
}
