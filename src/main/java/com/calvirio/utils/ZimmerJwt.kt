/*
 * Holds user and workflow claims read from a JWT. The string constructor decodes the token with
 * the auth0 JWT library and passes its claims map to the map constructor, which reads each named
 * claim into a property and delegates to the primary constructor.
 */
package com.calvirio.utils

import com.auth0.android.jwt.Claim
import com.auth0.android.jwt.JWT

class ZimmerJwt(
    val userId: Int,
    val email: String? = null,
    val userType: String,
    val passwordStatus: String? = null,
    val registrationStatus: String? = null,
    val registrationWorkflow: String? = null,
    val secondFactor: String? = null,
    val fullAccess: String? = null,
    val forgotPasswordWorkflow: String? = null,
    val forgotUsernameWorkflow: String? = null,
    val userLanguage: String? = null,
    val clinicalStudy: Boolean? = null,
    val clientFeature: List<String>,
    val countryCode: String? = null,
    val phoneNumber: String? = null
) {
    constructor(jwtString: String) : this(JWT(jwtString).claims)
    /**
     * UserId, UserType and ClientFeature are required, so a missing claim makes error() throw
     * IllegalStateException. UserId is read as a string and then parsed, so a non-numeric value
     * throws NumberFormatException. Any other claim absent from the map becomes null.
     */
    constructor(claims: Map<String, Claim>) : this(
        userId = claims["UserId"]?.asString()?.toInt() ?: error("UserId not in JWT"),
        email = claims["Email"]?.asString(),
        userType = claims["UserType"]?.asString() ?: error("UserType not in JWT"),
        passwordStatus = claims["PasswordStatus"]?.asString(),
        registrationStatus = claims["RegistrationStatus"]?.asString(),
        registrationWorkflow = claims["RegistrationWorkflow"]?.asString(),
        secondFactor = claims["SecondFactorUpdateWorkflow"]?.asString(),
        fullAccess = claims["FullAccess"]?.asString(),
        forgotPasswordWorkflow = claims["ForgotPasswordWorkflow"]?.asString(),
        forgotUsernameWorkflow = claims["ForgotUsernameWorkflow"]?.asString(),
        userLanguage = claims["UserLanguage"]?.asString(),
        clinicalStudy = claims["PatientInClinicalStudy"]?.asBoolean(),
        clientFeature = claims["ClientFeature"]?.asList(String::class.java) ?: error("ClientFeature not in JWT"),
        countryCode = claims["PhoneCountryCode"]?.asString(),
        phoneNumber = claims["PhoneNumber"]?.asString()
    )
}
