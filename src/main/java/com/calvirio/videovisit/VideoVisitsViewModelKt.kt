/*
 * True for any visit starting before ten minutes from now, past starts included.
 */
package com.calvirio.videovisit

import com.calvirio.network.videovisit.VideoVisit
import java.util.Calendar

fun VideoVisit.inNextTenMinutes(): Boolean =
    startDateTime.before(Calendar.getInstance().apply {
        add(Calendar.MINUTE, 10)
    }.time)
