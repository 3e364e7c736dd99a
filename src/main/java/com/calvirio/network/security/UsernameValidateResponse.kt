/*
 * Gson model of a username validation result: isValid gives the overall verdict, the Boolean flags
 * name the failed rules, and errorList carries the messages.
 */
package com.calvirio.network.security

import com.google.gson.annotations.SerializedName

data class UsernameValidateResponse(
    @SerializedName("isValid") val isValid: Boolean = false,
    @SerializedName("notUniqueSuggestion") val notUniqueSuggestion: String?,
    @SerializedName("errorList") val errorList: List<String>,
    @SerializedName("notLongEnough") val notLongEnough: Boolean = false,
    @SerializedName("hasSpecialCharacter") val hasSpecialCharacter: Boolean = false,
    @SerializedName("isNotUnique") val isNotUnique: Boolean = false,
    @SerializedName("isReserved") val isReserved: Boolean = false,
    @SerializedName("hasSpaces") val hasSpaces: Boolean = false,
    @SerializedName("tooLong") val tooLong: Boolean = false
)
