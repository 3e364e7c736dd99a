/*
 * Records one video with the legacy Camera and MediaRecorder. The camera is held between onResume
 * and onPause, and the capture button toggles recording, with recorder non-null exactly while a
 * recording runs. Starting unlocks the camera and hands it to the recorder. Stopping releases the
 * recorder, relocks the camera and posts the fixed cache file's path through setFragmentResult.
 * onPause releases both without posting a result.
 */
package com.calvirio.camera

import android.hardware.Camera
import android.media.MediaRecorder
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
 * Shows the camera preview; the button starts recording and, tapped again, stops it and hands the
 * file's path to CustomCameraActivity as fragment result "videoResult" with "VIDEO_FILE_PATH".
 */
@Suppress("DEPRECATION")
class CameraVideoFragment : ZimmerFragment(), SurfaceHolder.Callback {
    override val viewResID: Int = R.layout.fragment_camera

    private var camera: Camera? = null
    /**
     * The click handler reads this to choose between start and stop.
     */
    private var recorder: MediaRecorder? = null

    /**
     * Fixed name in cacheDir, so every recording overwrites the previous one.
     */
    private val videoFile by lazy { File(requireContext().cacheDir, "preview_video.mp4") }

    override fun onBindViewModel(view: View) {
        view.findViewById<SurfaceView>(R.id.cameraPreview).holder.addCallback(this)
        view.findViewById<Button>(R.id.cameraCapture).apply {
            setText(R.string.camera_record)
            setOnClickListener {
                if (recorder == null) {
                    startRecording()
                    setText(R.string.camera_stop)
                } else {
                    stopRecording()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        camera = Camera.open()
    }

    override fun onPause() {
        // The recorder goes first, as it is using the unlocked camera.
        recorder?.release()
        recorder = null
        camera?.release()
        camera = null
        super.onPause()
    }

    private fun startRecording() {
        // Without an open camera the tap does nothing and recorder stays null, so the next tap
        // tries to start again.
        val camera = camera ?: return
        // Unlocked so MediaRecorder can take the camera over; stopRecording locks it again.
        camera.unlock()
        recorder = MediaRecorder().apply {
            // The setters keep the order MediaRecorder requires: sources, then output format, then
            // encoders and file, then prepare and start. Out of order they throw
            // IllegalStateException.
            setCamera(camera)
            setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setOutputFile(videoFile.absolutePath)
            // Records onto the same surface as the preview; the surface is null when the view is
            // gone.
            setPreviewDisplay(view?.findViewById<SurfaceView>(R.id.cameraPreview)?.holder?.surface)
            prepare()
            start()
        }
    }

    private fun stopRecording() {
        recorder?.apply {
            stop()
            release()
        }
        recorder = null
        // Relocked so this fragment owns the camera again before the result is published.
        camera?.lock()
        // Published only from a stop tap, never from onPause.
        setFragmentResult("videoResult", bundleOf("VIDEO_FILE_PATH" to videoFile.absolutePath))
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    companion object {
        fun newInstance() = CameraVideoFragment()
    }
}
