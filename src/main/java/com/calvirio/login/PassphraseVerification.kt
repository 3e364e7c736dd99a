package com.calvirio.login

//region Extensions
fun <T: PasswordVerification> Sequence<T>.firstFailure() = firstOrNull { it.passed.not() }
/**
 * Null when every check passed or the sequence is empty. It has its own name because both versions
 * erase to the same JVM signature.
 */
fun <T: PasscodeVerification> Sequence<T>.firstFailure_2() = firstOrNull { it.passed.not() }
//endregion
