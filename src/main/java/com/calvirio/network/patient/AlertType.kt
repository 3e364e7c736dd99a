/*
 * Declares AlertType, a string annotation that limits annotated values to the two base station
 * alert codes and is kept at runtime.
 */
package com.calvirio.network.patient

import androidx.annotation.StringDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@StringDef(CANARY_BASE_STATION_SETUP_INCOMPLETE,
    CANARY_BASE_STATION_LOST_CONTACT)
@Retention(AnnotationRetention.RUNTIME)
annotation class AlertType
