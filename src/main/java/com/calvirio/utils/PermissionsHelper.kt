/*
 * Requests runtime permissions for an activity and reports the outcome through callbacks. If the
 * activity already holds the permissions, the success callback runs at once. Otherwise the
 * callbacks are stored and a system request is issued under one of two request codes. The hosting
 * activity must forward its onRequestPermissionsResult here for stored callbacks to run. The basic
 * flow handles permanent denial itself with a camera or microphone settings dialog, while the
 * advanced flow hands denials to caller callbacks. Each flow holds one pending set of callbacks,
 * so a newer request replaces an older one.
 */
package com.calvirio.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import com.calvirio.R
import com.calvirio.ZimmerActivity

class PermissionsHelper(
        private val activity: ZimmerActivity
) {

    /**
     * Set only by the basic checkAndRequest and read when a PERMISSIONS_HELPER_BASIC result
     * arrives.
     */
    var callback: PermissionGranted? = null
    private var callbackFunction: (() -> Unit)? = null
    private var deniedCallbackFunction: (() -> Unit)? = null
    private var deniedPermanentlyCallbackFunction: (() -> Unit)? = null

    fun checkAndRequest(permissions: Array<String>, callback: PermissionGranted) {
        if (activity.checkPermission(permissions)) {
            callback.permissionGranted()
        } else {
            this.callback = callback
            activity.requestPermissions(permissions, PERMISSIONS_HELPER_BASIC)
        }
    }

    /**
     * Both denial callbacks default to null, in which case a denial ends silently. All three
     * callbacks are replaced together on every request that is not already granted.
     */
    fun checkAndRequest(permissions: Array<String>, callbackFunction: () -> Unit, deniedCallback: (() -> Unit)? = null, permanentlyDeniedCallback: (() -> Unit)? = null) {
        if (activity.checkPermission(permissions)) {
            callbackFunction.invoke()
        } else {
            this.callbackFunction = callbackFunction
            deniedCallbackFunction = deniedCallback
            deniedPermanentlyCallbackFunction = permanentlyDeniedCallback

            activity.requestPermissions(permissions, PERMISSIONS_HELPER_ADVANCED)
        }
    }


    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_HELPER_BASIC) {
            // An empty result array fails this check, and it also yields no denied indices below,
            // so nothing runs.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                callback?.permissionGranted()
                return
            }

            // Permission Denied
            val permanentlyDenied = grantResults.indices.filter {
                grantResults[it] == PackageManager.PERMISSION_DENIED
            }.filter {
                !activity.shouldShowRequestPermissionRationale(permissions[it])
            }

            // Some permissions have been denied; only the first dialog is shown
            permanentlyDenied.forEach {
                when (permissions[it]) {
                    Manifest.permission.CAMERA -> {
                        cameraPermissions(activity)
                        return
                    }
                    Manifest.permission.RECORD_AUDIO -> {
                        microphonePermissions(activity)
                        return
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_HELPER_ADVANCED) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                callbackFunction?.invoke()
                return
            }

            // Permission Denied
            val denied = grantResults.indices.filter {
                grantResults[it] == PackageManager.PERMISSION_DENIED
            }

            // Some permissions have been denied
            if (denied.isNotEmpty()) {
                // If a rationale may be shown for every denied permission, this is an ordinary
                // denial. Otherwise the permanent-denial callback is used.
                if (denied.all { activity.shouldShowRequestPermissionRationale(permissions[it]) }) {
                    deniedCallbackFunction?.invoke()

                } else {
                    deniedPermanentlyCallbackFunction?.invoke()

                }
            }
        }
    }


    fun interface PermissionGranted {
        fun permissionGranted()
    }

    companion object {
        /**
         * These codes are how onRequestPermissionsResult tells the two flows apart. Any other code
         * passed in is ignored.
         */
        const val PERMISSIONS_HELPER_BASIC = 5
        const val PERMISSIONS_HELPER_ADVANCED = 6


        @JvmField
        val PERMISSIONS_VIDEO = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        )

        @JvmStatic
        fun cameraPermissions(context: Activity) {
            permissionsDialog(context, R.string.messages_camera_permissions, R.string.messages_camera_permission_camera_request_android)
        }

        @JvmStatic
        fun microphonePermissions(context: Activity) {
            permissionsDialog(context, R.string.fit_permission_microphone_android, R.string.messages_camera_permission_microphone_request_android)
        }

        /**
         * Does nothing for a null or finishing activity, so a result that arrives while the screen
         * closes shows no dialog. The positive button opens the system app-details page for this
         * package, where the user can grant the permission. Cancel has no action.
         */
        private fun permissionsDialog(context: Activity?, @StringRes title: Int,
                                      @StringRes description: Int) {
            if (context == null || context.isFinishing)
                return

            DialogHelper.customAlertDialog(
                    context, title, description,
                    R.string.settings, R.string.messages_camera_cancel,
                    {
                        // Open the app's system settings page
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts("package", context.packageName, null)
                        intent.data = uri
                        context.startActivity(intent)
                    },
                    null
            )?.show()
        }

    }
}
