/*
 * Result of a password check: an overall isValid flag, a list of error strings and one Boolean per
 * rule. Kotlin names differ from the JSON keys, for example length holds notLongEnough and
 * numbersOnly holds notOnlyNumbers, so read each flag by its key.
 */
package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

data class PasswordValidateResponse(
    @SerializedName("isValid")
    val isValid: Boolean,

    @SerializedName("errorList")
    val errorList: List<String>,

    @SerializedName("notLongEnough")
    val length: Boolean,
    @SerializedName("noUpperCaseLetter")
    val upper: Boolean,
    @SerializedName("noLowerCaseLetter")
    val lower: Boolean,
    @SerializedName("noNumber")
    val number: Boolean,
    @SerializedName("noSpecialCharacter")
    val special: Boolean,
    @SerializedName("invalidSpecialCharacter")
    val specialValid: Boolean,
    @SerializedName("passwordTooRecentlyUser")
    val recent: Boolean,
    @SerializedName("notOnlyNumbers")
    val numbersOnly: Boolean
)
