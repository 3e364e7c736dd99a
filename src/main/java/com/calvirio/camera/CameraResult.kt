/*
 * Outcome of the camera screen: a photo file path, a video file path, or cancellation.
 */
package com.calvirio.camera

sealed class CameraResult {
    class Photo(val filePath: String) : CameraResult()
    class Video(val filePath: String) : CameraResult()
    object Cancelled : CameraResult()
}
