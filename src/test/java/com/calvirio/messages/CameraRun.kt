package com.calvirio.messages

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.calvirio.AppRun
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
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

    /**
     * Stands in for the camera hardware and media framework, which Robolectric doesn't have: the video [bytes]
     * recorded to [file] (unless the app writes it), with the size, length and middle frame the framework reads from it.
     */
    fun recorded(file: File, bytes: ByteArray?) {
        bytes?.let { file.writeBytes(it) }
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "160")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addFrame(file.absolutePath, 1_000_000, Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888))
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
