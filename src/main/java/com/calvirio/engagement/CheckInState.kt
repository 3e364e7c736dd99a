/*
 * The steps of the check-in flow; only CheckInStart carries data, the ad hoc flag and the
 * patient's pain-and-opioid record.
 */
package com.calvirio.engagement

import com.calvirio.network.patient.PatientApi

sealed class CheckInState {
    object CheckInLoading: CheckInState()
    object CheckInNotRequired: CheckInState()
    object CheckInWelcome: CheckInState()
    object CheckInDisclaimer: CheckInState()
    class CheckInStart(val adHocCheckIn: Boolean, val painAndOpioid: PatientApi.PainAndOpioid): CheckInState()
    object CheckInComplete: CheckInState()
}
