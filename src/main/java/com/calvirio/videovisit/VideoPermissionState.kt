/*
 * Outcomes of the camera and microphone request. A permanent denial is recorded separately for the
 * microphone and for the camera.
 */
package com.calvirio.videovisit

sealed class VideoPermissionState {
    object Granted: VideoPermissionState()
    object Requesting: VideoPermissionState()
    object Unknown : VideoPermissionState()
    object Denied : VideoPermissionState()
    object PermanentlyDeniedMic: VideoPermissionState()
    object PermanentlyDeniedCamera: VideoPermissionState()
}
