package com.calvirio.login

/**
 * Each subclass names one check and passed holds its result, so firstFailure can report which
 * check failed.
 */
sealed class PasscodeVerification constructor(val passed: Boolean) {
    sealed class Create(passed: Boolean): PasscodeVerification(passed) {
        class NewValid(passed: Boolean): Create(passed)
        class ConfirmValid(passed: Boolean): Create(passed)
        class Equality(passed: Boolean): Create(passed)
    }
    sealed class Change(passed: Boolean): PasscodeVerification(passed) {
        class OldValid(passed: Boolean): Change(passed)
    }
}
