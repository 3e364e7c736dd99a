package com.calvirio.network.patient

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

fun <T> LiveData<ConfigApi.PatientConfig>.ifProtocolAssigned(switchTo: (ConfigApi.PatientConfig) -> LiveData<T>): LiveData<T> {
    // A null from switchMap drops the previous source, so nothing more is emitted while no
    // protocol is assigned.
    return Transformations.switchMap(this) { c: ConfigApi.PatientConfig ->
        if (c.isProtocolAssigned) {
            switchTo(c)
        } else {
            null
        }
    }
}
