/*
 * Two fixed network quality levels, where only NetworkQualityPoor sets good to false.
 */
package com.calvirio.videovisit

sealed class VideoVisitLocalNetwork(val good: Boolean = true) {
    object NetworkQualityGood : VideoVisitLocalNetwork()
    object NetworkQualityPoor : VideoVisitLocalNetwork(false)
}
