/*
 * Requests camera and microphone access through the activity and publishes one combined state in
 * permissionsLiveData, which starts as Unknown. If both are already granted, it sets Granted at
 * once. Otherwise it sets Requesting, asks for both, and folds the per-permission results in the
 * callback into a single state.
 */
package com.calvirio.videovisit

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.calvirio.ZimmerActivity

class VideoPermissions {
    val permissionsLiveData = MutableLiveData<VideoPermissionState>(VideoPermissionState.Unknown)

    private val permissions = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )

    fun requestPermissions(activity: ZimmerActivity) {
        // Both permissions must already be held for the request to be skipped.
        val alreadyGrantedAll = permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

        if (alreadyGrantedAll) {
            permissionsLiveData.value = VideoPermissionState.Granted
            return
        }
        permissionsLiveData.value = VideoPermissionState.Requesting


        val requesting = permissions.toTypedArray()

        activity.requestPermissionsAndRegisterCallback(requesting) { permissions, grantResults ->
            // combining permissions. if one is not granted, we regard all as not granted.
            // A cancelled request delivers no results and counts as not granted.
            val permissionState = permissions.foldIndexed<String, VideoPermissionState>(
                if (grantResults.isEmpty()) VideoPermissionState.Denied else VideoPermissionState.Granted
            ) { i, state, permission ->
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // A granted entry keeps whatever state the earlier entries produced.
                    state
                } else {
                    // A refusal counts as permanent when no rationale would be shown or an earlier
                    // entry was already permanently denied, because && binds tighter than ||. The
                    // later permission decides the kind: if the camera is blocked and the mic is
                    // then refused, the result is PermanentlyDeniedMic.
                    if (state != VideoPermissionState.Granted && state != VideoPermissionState.Denied || !activity.shouldShowRequestPermissionRationale(
                            permissions[i]
                        )
                    ) {
                        if (permission == Manifest.permission.CAMERA) VideoPermissionState.PermanentlyDeniedCamera
                        else VideoPermissionState.PermanentlyDeniedMic
                    } else {
                        VideoPermissionState.Denied
                    }
                }
            }

            permissionsLiveData.value = permissionState
        }

    }
}
