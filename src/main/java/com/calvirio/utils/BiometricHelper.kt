/*
 * Checks whether the device can authenticate with biometrics, then combines that with stored
 * preferences to decide if biometric sign-in is available.
 */
package com.calvirio.utils

import androidx.biometric.BiometricManager

import com.calvirio.ZimmerApplication

internal object BiometricHelper {

    fun canShowBiometric(): Boolean {
        val biometricManager = BiometricManager.from(ZimmerApplication.app)
        // Any status other than BIOMETRIC_SUCCESS yields false.
        return when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            else -> false
        }
    }

    fun canAuthWithBiometric(): Boolean =
        canShowBiometric() && with(EncryptedPreferences) { biometricEnabled && hasStoredCredentials }
}
