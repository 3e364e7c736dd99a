/*
 * Follows switchTo's LiveData only while a protocol is assigned; otherwise the result drops its
 * source and keeps its last value.
 */
package com.calvirio.network.patient

import androidx.lifecycle.LiveData
import androidx.lifecycle.switchMap

fun <T> LiveData<ConfigApi.PatientConfig>.ifProtocolAssigned(switchTo: (ConfigApi.PatientConfig) -> LiveData<T>): LiveData<T> {
    return switchMap { c: ConfigApi.PatientConfig ->
        if (c.isProtocolAssigned) {
            switchTo(c)
        } else {
            null
        }
    }
}
