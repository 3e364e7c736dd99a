/*
 * Local camera events, where enabled is true only while a LocalVideoTrack is carried.
 */
package com.calvirio.videovisit

import com.twilio.video.LocalVideoTrack

sealed class VideoVisitLocalVideoEvents(val enabled: Boolean) {
    class VideoTrackOn(val localVideoTrack: LocalVideoTrack) : VideoVisitLocalVideoEvents(true)
    object VideoTrackOff : VideoVisitLocalVideoEvents(false)
}
