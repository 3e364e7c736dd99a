/*
 * A tree of named password check results, each carrying passed. PassphraseVerification yields
 * these in a fixed order, and firstFailure returns the first one whose passed is false. Because
 * the classes are sealed, callers can use an exhaustive when on the failed subclass to pick a
 * message.
 */
package com.calvirio.login

sealed class PasswordVerification constructor(val passed: Boolean) {
    sealed class Create(passed: Boolean): PasswordVerification(passed) {
        sealed class New(passed: Boolean): Create(passed) {
            class NotEmpty(passed: Boolean): New(passed)
            class Length(passed: Boolean): New(passed)
            class Uppercase(passed: Boolean): New(passed)
            class Lowercase(passed: Boolean): New(passed)
            class Number(passed: Boolean): New(passed)
            class SpecialCharacters(passed: Boolean): New(passed)
        }
        sealed class Confirm(passed: Boolean): Create(passed) {
            class NotEmpty(passed: Boolean): Confirm(passed)
            class Equality(passed: Boolean): Confirm(passed)
        }
    }
    sealed class Change(passed: Boolean): PasswordVerification(passed) {
        sealed class Old(passed: Boolean): PasswordVerification(passed) {
            class NotEmpty(passed: Boolean): Old(passed)
        }
    }
}
