/*
 * Commands for a video call: start with a visit and token, end it, toggle audio or video, or
 * switch camera.
 */
package com.calvirio.videovisit

import com.calvirio.network.videovisit.VideoVisit

sealed class VideoVisitAction {
    class StartConnection(val videoVisit: VideoVisit, val accessToken: String) : VideoVisitAction()

    object EndConnection : VideoVisitAction()

    object ToggleAudio : VideoVisitAction()

    object ToggleVideo : VideoVisitAction()

    object SwitchCamera : VideoVisitAction()
}
