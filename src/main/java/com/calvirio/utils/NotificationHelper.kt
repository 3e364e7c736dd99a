package com.calvirio.utils

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.calvirio.ZimmerActivity
import com.calvirio.network.patient.DeviceIdApi
import com.calvirio.network.patient.DeviceIdRepository

object NotificationHelper {
    /** Requesttoken for the play services dialog .  */
    private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    /**
     * Register device token for Firebase Cloud Notifications.
     */
    fun registerDevice(activity: ZimmerActivity) {
        // Nothing is registered unless Play Services reports SUCCESS.
        if (checkPlayServices(activity)) {
            // Reads the token's current value only. If none has arrived yet, nothing is posted and
            // this call does not retry.
            val fcmToken = DeviceIdRepository.fcmToken.value

            if (fcmToken != null) {
                DeviceIdApi.postDeviceId(fcmToken)
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     *
     * <p>If it does not, display a dialog that allows users to download the APK from the Google
     * Play Store or enable it in the device's system settings.
     */
    private fun checkPlayServices(activity: ZimmerActivity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)

        // Returns false for any other status. A user-resolvable error shows the Play Services
        // dialog, and anything else finishes the activity.
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                val dialog = googleApiAvailability.getErrorDialog(activity, status,
                        PLAY_SERVICES_RESOLUTION_REQUEST)
                // getErrorDialog may return null, in which case nothing is shown.
                dialog?.show()
            } else {
                activity.finish()
            }
            return false
        }
        return true
    }
}
