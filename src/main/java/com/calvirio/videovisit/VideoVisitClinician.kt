/*
 * Snapshots a remote Twilio participant, with a visit and room that may be null; the properties
 * below are computed once, at construction.
 */
package com.calvirio.videovisit

import com.calvirio.network.videovisit.VideoVisit
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.VideoTrack

data class VideoVisitClinician(
    private val participant: RemoteParticipant,
    private val videoVisit: VideoVisit?,
    private val room: Room?
) {

    val videoTrack: VideoTrack? = participant.enabledTrack()

    val name = participant.getName(videoVisit)

    val otherNames = participant.getOtherNames(room, videoVisit)
}
