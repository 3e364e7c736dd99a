/*
 * Takes one still photo with the legacy Camera API. The camera is open only between onResume and
 * onPause, the preview surface starts it on its display, and a capture writes the JPEG bytes to
 * the file whose path newInstance put in the arguments. The path then reaches the parent fragment
 * manager's listener through setFragmentResult.
 */
package com.calvirio.camera

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.calvirio.R
import com.calvirio.ZimmerFragment
import java.io.File

/**
 * Argument key for the photo's absolute path; a null file stores null, and takePhoto then returns
 * early.
 */
private const val PHOTO_FILE_PATH = "com.calvirio.camera.photoFilePath"

/**
 * Shows the camera preview; a tap on the button writes the JPEG to the given file and hands its
 * path to CustomCameraActivity as fragment result "photoResult" with "IMAGE_FILE_PATH".
 */
@Suppress("DEPRECATION")
class CameraPhotoFragment : ZimmerFragment(), SurfaceHolder.Callback {
    override val viewResID: Int = R.layout.fragment_camera

    private var camera: Camera? = null

    override fun onBindViewModel(view: View) {
        view.findViewById<SurfaceView>(R.id.cameraPreview).holder.addCallback(this)
        view.findViewById<Button>(R.id.cameraCapture).apply {
            setText(R.string.camera_take_photo)
            setOnClickListener { takePhoto() }
        }
    }

    override fun onResume() {
        super.onResume()
        // surfaceCreated starts the preview only if the camera is already open here.
        camera = Camera.open()
    }

    override fun onPause() {
        // Released before super.onPause so the camera is not held while paused; nulling it makes
        // later captures and surface callbacks do nothing.
        camera?.release()
        camera = null
        super.onPause()
    }

    private fun takePhoto() {
        // Without a file to write to there is nothing to hand back.
        val file = arguments?.getString(PHOTO_FILE_PATH)?.let { File(it) } ?: return
        // No shutter or raw callbacks; the last lambda gets the JPEG data. Nothing happens while
        // the camera is null.
        camera?.takePicture(null, null) { jpeg, _ ->
            file.writeBytes(jpeg)
            setFragmentResult("photoResult", bundleOf("IMAGE_FILE_PATH" to file.absolutePath))
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    /**
     * The preview is not adjusted when the surface changes size.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    companion object {
        fun newInstance(photoFile: File?) = CameraPhotoFragment().apply {
            // Stored as a string, so a null photoFile gives a null path.
            arguments = bundleOf(PHOTO_FILE_PATH to photoFile?.absolutePath)
        }
    }
}
