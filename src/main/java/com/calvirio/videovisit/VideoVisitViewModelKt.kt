/*
 * Matches Twilio remote participants to a visit's clinicians by the number at the end of their
 * identity, and picks a participant's first enabled video track.
 */
package com.calvirio.videovisit

import com.calvirio.network.videovisit.VideoVisit
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.VideoTrack

/**
 * For identity "a_b_42" the last "_" segment gives 42, and a non-numeric tail gives null.
 */
private fun RemoteParticipant.userId(): Int? =
    identity.split("_").lastOrNull()?.toIntOrNull()

internal fun RemoteParticipant.getName(videoVisit: VideoVisit?): String =
    userId()?.let {
        videoVisit?.clinicians?.find { clinician -> clinician.id == it }
    }?.name.orEmpty()

/**
 * Drops every participant whose id equals this one's, itself included, and unmatched ids become
 * empty names.
 */
internal fun RemoteParticipant.getOtherNames(room: Room?, videoVisit: VideoVisit?): List<String> =
    room?.remoteParticipants?.filterNot {
        it.userId() == userId()
    }?.map {
        videoVisit?.clinicians?.find { clinician -> clinician.id == it.userId() }?.name.orEmpty()
    }.orEmpty()

internal fun RemoteParticipant.enabledTrack(): VideoTrack? =
    remoteVideoTracks.find {
        it.videoTrack?.isEnabled == true
    }?.videoTrack
