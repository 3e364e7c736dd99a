/*
 * Decides on and requests the activity-recognition runtime permission, publishing the outcome as a
 * HealthPermissionState in permissionsLiveData. fetchHealthPermissionState only inspects the
 * current grant and a stored permanently-denied flag. requestPermissions shows the system dialog
 * and maps its result. The flag written there makes later fetches report PermanentlyDenied without
 * asking again.
 */
package com.calvirio.login

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.calvirio.ZimmerActivity
import com.calvirio.utils.EncryptedPreferences

class HealthPermission {

    var permissionsLiveData: MutableLiveData<HealthPermissionState> = MutableLiveData()

    fun fetchHealthPermissionState(context:Context) {
        // The permission is runtime-only from API 29, so on P (28) and lower the state is Granted
        // outright.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
            !checkHealthPermission(context)) {
            if(EncryptedPreferences.getPermanentlyDeniedHealthPermission()) {
                permissionsLiveData.value = HealthPermissionState.PermanentlyDenied
            } else {
                permissionsLiveData.value = HealthPermissionState.Request
            }
        } else {
            permissionsLiveData.value = HealthPermissionState.Granted
        }
    }

    fun requestPermissions(activity: ZimmerActivity){
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(activity, HEALTH_PERMISSION
            )
            != PackageManager.PERMISSION_GRANTED){
            // Requesting is published first so observers know a dialog is open; the view model
            // ignores it.
            permissionsLiveData.value = HealthPermissionState.Requesting
            activity.requestPermissionsAndRegisterCallback(
                arrayOf(HEALTH_PERMISSION)
            ) { permissions, grantResults ->
                val permissionResult =
                    when {
                        // An empty grantResults, as from a cancelled request, is reported as
                        // Denied and nothing is stored.
                        grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED ->
                            HealthPermissionState.Granted
                        grantResults.isEmpty() -> HealthPermissionState.Denied
                        // A denial where the system would still show a rationale can be asked
                        // again, so it stays Denied; a denial without a rationale is read as
                        // don't-ask-again.
                        permissions.firstOrNull()?.let(
                            activity::shouldShowRequestPermissionRationale
                        ) == true -> HealthPermissionState.Denied
                        else ->{
                            // Persisted so that the next fetchHealthPermissionState returns
                            // PermanentlyDenied instead of Request.
                            EncryptedPreferences.setPermanentlyDeniedHealthPermission(true)
                            HealthPermissionState.PermanentlyDenied
                        }
                    }
                permissionsLiveData.value = permissionResult
            }
        } else {
            permissionsLiveData.value = HealthPermissionState.Granted
        }
    }

    private fun checkHealthPermission(context: Context):Boolean {
        return if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            true
        } else {
            ContextCompat.checkSelfPermission(context, HEALTH_PERMISSION) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }
}
