/*
 * Contract for checking a password, which PassphraseAware.verify calls when usePasscode is false.
 */
package com.calvirio.login

interface PasswordAware {
    fun verifyPassword()
}
