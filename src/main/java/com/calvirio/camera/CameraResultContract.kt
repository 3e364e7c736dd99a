/*
 * Launches the custom camera with a flag that allows video, and maps the activity result to a
 * photo, a video or a cancellation.
 */
package com.calvirio.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

public class CameraResultContract(
        private val allowVideo: Boolean = false
) : ActivityResultContract<Unit?, CameraResult>() {
    /**
     * The extra key must equal ALLOW_VIDEO in CustomCameraActivity, which reads it and defaults to
     * false.
     */
    override fun createIntent(context: Context, input: Unit?): Intent =
            Intent(context, CustomCameraActivity::class.java)
                    .putExtra("com.calvirio.camera.allowVideo", allowVideo)

    /**
     * An OK result with an image path wins over one with a video path; OK with neither extra, or
     * any other result code, gives Cancelled.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): CameraResult = if (resultCode == Activity.RESULT_OK) {
        intent?.getStringExtra("IMAGE_FILE_PATH")?.let { filePath ->
            CameraResult.Photo(filePath)
        } ?: intent?.getStringExtra("VIDEO_FILE_PATH")?.let { filePath ->
            CameraResult.Video(filePath)
        } ?: CameraResult.Cancelled
    } else {
        CameraResult.Cancelled
    }
}
