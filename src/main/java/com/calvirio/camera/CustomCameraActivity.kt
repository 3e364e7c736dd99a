/*
 * Hosts a camera screen that starts in photo mode. When the launching intent allows video, it
 * shows a mode switch that can move to a video fragment once video permissions are granted. Each
 * mode fragment sends its file path back as a fragment result. The activity copies that path into
 * its own result intent under the same key and finishes, and CameraResultContract parses that
 * intent.
 */
package com.calvirio.camera

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.utils.PermissionsHelper
import com.calvirio.utils.setOnDebounceClickListener
import java.io.File

private const val ALLOW_VIDEO = "com.calvirio.camera.allowVideo"

public class CustomCameraActivity : ZimmerActivity() {

    /**
     * Fixed name in the cache directory; it is handed to the photo fragment whenever photo mode
     * opens.
     */
    private var photoFile: File? = null
    var videoAbsolutePath: String? = null
    override val viewResID: Int = R.layout.activity_camera

    private val allowVideo by lazy {
        intent.getBooleanExtra(
            ALLOW_VIDEO,
            false
        )
    }

    override fun onInitialize() {
        initialization()
        // photoFile must be set before openCameraPhotoFragment runs, or the photo fragment would
        // receive null.
        photoFile = File(cacheDir, "preview_photo.jpeg")
        // Without allowVideo, the mode bar is GONE, so video mode cannot be reached from this
        // screen.
        findViewById<ConstraintLayout>(R.id.cameraMode)?.visibility = if (allowVideo) View.VISIBLE else View.GONE
        openCameraPhotoFragment()
    }

    private fun openCameraPhotoFragment() {
        // replace keeps at most one mode fragment in the frame; commitAllowingStateLoss lets the
        // switch be committed even after the state has been saved.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.camPhotoVideoFL,
                CameraPhotoFragment.newInstance(photoFile)
            ).commitAllowingStateLoss()
    }

    private fun openCameraVideoFragment() {
        supportFragmentManager.beginTransaction().replace(
            R.id.camPhotoVideoFL,
            CameraVideoFragment.newInstance()
        ).commitAllowingStateLoss()
    }

    private fun initialization() {
        // The key must match the one the photo fragment uses to send its result; a missing path is
        // copied through as a null extra.
        supportFragmentManager.setFragmentResultListener(
            "photoResult",
            this
        ) { _, bundle ->
            val output = Intent()
            output.putExtra(
                "IMAGE_FILE_PATH",
                bundle.getString("IMAGE_FILE_PATH")
            )
            setResult(RESULT_OK, output)
            finish()
        }
        // Same route for video: the path goes out under VIDEO_FILE_PATH with RESULT_OK, and then
        // the screen closes.
        supportFragmentManager.setFragmentResultListener(
            "videoResult",
            this
        ) { _, bundle ->
            val output = Intent()
            output.putExtra(
                "VIDEO_FILE_PATH",
                bundle.getString("VIDEO_FILE_PATH")
            )
            setResult(RESULT_OK, output)
            finish()
        }
        findViewById<TextView>(R.id.txtCancel)?.setOnDebounceClickListener {
            onBackPressed()
            finish()
        }
        findViewById<TextView>(R.id.cameraModeLeft)?.setOnDebounceClickListener {
            setPhotoMode(true)
        }

        findViewById<TextView>(R.id.cameraModeRight)?.setOnDebounceClickListener {
            // Video mode is entered only from the granted callback, so the screen stays in photo
            // mode until the video permissions are held.
            checkAndRequest(PermissionsHelper.PERMISSIONS_VIDEO) {
                setPhotoMode(false)
            }
        }
    }

    internal fun setPhotoMode(isPhoto: Boolean) {
        // In photo mode, only the switch to video is shown, and in video mode only the switch
        // back; the center label names the current mode.
        findViewById<TextView>(R.id.cameraModeRight)?.visibility = if (isPhoto) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.cameraModeLeft)?.visibility = if (isPhoto) View.GONE else View.VISIBLE
        if (isPhoto) {
            openCameraPhotoFragment()
            findViewById<TextView>(R.id.cameraModeCenter)?.setText(R.string.messages_camera_photo)
        } else {
            openCameraVideoFragment()
            findViewById<TextView>(R.id.cameraModeCenter)?.setText(R.string.messages_camera_video)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
