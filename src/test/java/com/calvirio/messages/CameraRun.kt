package com.calvirio.messages

import android.app.Activity
import com.calvirio.AppRun
import org.robolectric.Shadows.shadowOf

/** What the messages and settings tests share: answering a permission request and a camera round trip. */
internal object CameraRun {
    /** The person allows the permissions the activity asked for last. */
    fun allow(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission!!
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        AppRun.idle(300)
    }

    /** Opens the camera screen the app started for a result, lets [use] work it and hands its result back. */
    fun camera(from: Activity, use: (Activity) -> Unit) {
        val started = shadowOf(from).nextStartedActivityForResult!!
        val camera = AppRun.launch(started.intent)
        use(camera)
        AppRun.idle(2000) { camera.isFinishing }
        shadowOf(from).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        AppRun.idle(500)
    }
}
