/*
 * Closed set of video visit connection states; sealed, so a when over them can omit else.
 */
package com.calvirio.videovisit

sealed class VideoVisitConnectState {
    object Loading: VideoVisitConnectState()
    object NotConnected: VideoVisitConnectState()
    object Connected: VideoVisitConnectState()
    object PleaseWait: VideoVisitConnectState()
    object Disconnected: VideoVisitConnectState()
    object Error: VideoVisitConnectState()
}
