/*
 * Value-collecting behavior whose notifyChanged always returns false.
 */
package com.calvirio.surveys

import com.calvirio.network.calendar.CalendarEventApi

open class NoNotifyValueCollectingBehavior(answer: CalendarEventApi.Answer) : ValueCollectingBehavior(answer) {
    override fun notifyChanged(): Boolean = false
}
