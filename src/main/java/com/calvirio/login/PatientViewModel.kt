/*
 * Wraps the shared PatientRepository.patient LiveData and builds pain-tracking flags from the
 * patient's current value and the stored JWT claims. The refresh and id calls go straight to the
 * repository. Every flag reads the current value at call time, so it is false until the patient
 * has loaded.
 */
package com.calvirio.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.calvirio.network.Resource
import com.calvirio.network.patient.PatientApi
import com.calvirio.repository.PatientRepository
import com.calvirio.utils.AppHelper
import com.calvirio.utils.EncryptedPreferences

class PatientViewModel : ViewModel() {

    val patient: LiveData<PatientApi.PatientItems?> = PatientRepository.patient

    val hasAvatar: Boolean
        get() {
            return patient.value?.hasAvatar ?: false
        }

    private fun getDaysSinceUntilSurgery(): Int? {
        return patient.value?.daysSinceUntilSurgery
    }

    /**
     * Check if the PainTracking feature is enabled in the JWT Token
     */
    fun isPainTrackingEnabled(): Boolean {
        return EncryptedPreferences.getJwtClaims().clientFeature.contains("PainTracking")
    }

    fun isAdhocPainTrackingEnabled(): Boolean {
        return isPainTrackingEnabled() && isPatientPostOp()
    }

    fun isPatientPostOp(): Boolean {
        // A missing value counts as -1, so an unknown surgery date is not post-op. Day 0 is also
        // not post-op, while 3 is.
        return (getDaysSinceUntilSurgery() ?: -1) > 0
    }

    fun checkAdHocRefresh(): Boolean {
        // Returns true only if ad-hoc tracking is on, painAndOpioid is present, check-in is not
        // allowed, and both counts are non-null with the count below the max. With count 1 and max
        // 3 the result is true, with 3 and 3 it is false.
        if(isAdhocPainTrackingEnabled()) {
            patient.value?.let { patObj ->
                patObj.painAndOpioid?.let { painObj ->
                    if (!painObj.checkinAllowed
                        && AppHelper.ifNotNull(
                            painObj.currentCheckinCount,
                            painObj.maxResponsesPerDay
                        ) { i, j ->
                            i < j
                        } == true) {
                        // Check-in is blocked although responses remain for today
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Defaults to a background refresh. The returned LiveData reports the Resource states of this
     * refresh.
     */
    fun refreshPatient(backgroundRefresh: Boolean = true): LiveData<Resource<PatientApi.PatientItems>> {
        return PatientRepository.refreshPatient(backgroundRefresh)
    }

    /**
     * Asks the repository again on each read, with no caching here.
     */
    val patientId: Int? get() {
        return PatientRepository.getPatientId()
    }
}
