/*
 * Builds lazy sequences of named pass/fail check objects for new, confirmed and changed passwords
 * and passcodes. The firstFailure helpers then return the first failed check. The change builders
 * put the old-value check first and then yieldAll the create builders, so yield order decides
 * which failure gets reported. The regex patterns are compiled once each, on first use.
 */
package com.calvirio.login

import java.util.regex.Pattern

//region Extensions
fun <T: PasswordVerification> Sequence<T>.firstFailure() = firstOrNull { it.passed.not() }
/**
 * Null when every check passed or the sequence is empty. It has its own JVM name because both versions
 * erase to the same JVM signature.
 */
@JvmName("firstFailure_2") fun <T: PasscodeVerification> Sequence<T>.firstFailure() = firstOrNull { it.passed.not() }
/**
 * Plain-call forms of the extensions, each with its own JVM name so the pairs do not clash after
 * erasure.
 */
@JvmName("firstFailureOf") fun <T: PasswordVerification> firstFailure(checks: Sequence<T>) = checks.firstFailure()
@JvmName("firstFailureOf_2") fun <T: PasscodeVerification> firstFailure(checks: Sequence<T>) = checks.firstFailure()
//endregion

internal object PassphraseVerification {
    // Counts UTF-16 chars, so "abcdefgh" passes and "abcdefg" fails.
    internal fun CharSequence.validateLength() = this.length >= 8

    // find() succeeds if any one character matches anywhere, so "abC" passes even though it is
    // mostly lowercase.
    internal fun CharSequence.validateUppercase() = REGEX_FOR_UPPER_CASE.matcher(this).find()

    internal fun CharSequence.validateLowercase() = REGEX_FOR_LOWER_CASE.matcher(this).find()

    internal fun CharSequence.validateNumber() = REGEX_FOR_NUMBER.matcher(this).find()

    internal fun CharSequence.validateSpecialCharacters() =
        REGEX_FOR_SPECIAL_CHARACTERS.matcher(this).find()

    // A null receiver gives null == 4, which is false. Only exactly four chars pass, so "123" and
    // "12345" both fail, and digits are not checked.
    fun CharSequence?.validatePasscode() = this?.length == 4

    private val REGEX_FOR_UPPER_CASE by lazy { Pattern.compile("[A-Z]") }
    private val REGEX_FOR_LOWER_CASE by lazy { Pattern.compile("[a-z]") }
    private val REGEX_FOR_NUMBER by lazy { Pattern.compile("[0-9]") }
    // Only the listed ASCII punctuation counts. A space, an underscore or a double quote does not,
    // so "Passw0rd_" fails this check.
    private val REGEX_FOR_SPECIAL_CHARACTERS by lazy { Pattern.compile("[\$&+,:;=\\\\?@#|/'<>.^*()%!\\[\\]{}\\-~`]") }

    // Each check is computed only when the sequence is pulled, and firstFailure stops at the first
    // failure. For "abc", NotEmpty passes and Length fails, so Length is returned and the regex
    // checks never run.
    fun newPasswordVerifications(newPassword: String): Sequence<PasswordVerification.Create.New> = sequence {
        yield(PasswordVerification.Create.New.NotEmpty(newPassword.isNotBlank()))
        yield(PasswordVerification.Create.New.Length(newPassword.validateLength()))
        yield(PasswordVerification.Create.New.Uppercase(newPassword.validateUppercase()))
        yield(PasswordVerification.Create.New.Lowercase(newPassword.validateLowercase()))
        yield(PasswordVerification.Create.New.Number(newPassword.validateNumber()))
        yield(PasswordVerification.Create.New.SpecialCharacters(newPassword.validateSpecialCharacters()))
    }

    // The confirmation checks come before the new-password rules. For new "Abcdef1!" with confirm
    // "x", Equality is reported even though every new-password rule would pass.
    fun confirmationVerifications(newPassword: String, confirmPassword: String): Sequence<PasswordVerification.Create> = sequence {
        yield(PasswordVerification.Create.Confirm.NotEmpty(confirmPassword.isNotBlank()))
        yield(PasswordVerification.Create.Confirm.Equality(newPassword == confirmPassword))
        yieldAll(newPasswordVerifications(newPassword))
    }

    fun changePasswordConfirmationVerifications(
        oldPassword: String,
        newPassword: String,
        confirmPassword: String,
    ): Sequence<PasswordVerification> = sequence {
        // A blank old password is reported before any problem with the new or confirm fields.
        yield(PasswordVerification.Change.Old.NotEmpty(oldPassword.isNotBlank()))
        yieldAll(confirmationVerifications(newPassword, confirmPassword))
    }

    // For "1234" and "1243", both length checks pass and Equality fails. For "12" and "12",
    // NewValid fails first.
    fun newPasscodeVerifications(passcode: String, confirm: String): Sequence<PasscodeVerification.Create> = sequence {
        yield(PasscodeVerification.Create.NewValid(passcode.validatePasscode()))
        yield(PasscodeVerification.Create.ConfirmValid(confirm.validatePasscode()))
        yield(PasscodeVerification.Create.Equality(passcode == confirm))
    }

    fun changePasscodeVerifications(oldPasscode: String, passcode: String, confirm: String): Sequence<PasscodeVerification> =
        sequence {
            // The old passcode must also be exactly four chars, and its check comes before the
            // create checks.
            yield(PasscodeVerification.Change.OldValid(oldPasscode.validatePasscode()))
            yieldAll(newPasscodeVerifications(passcode, confirm))
        }
}
