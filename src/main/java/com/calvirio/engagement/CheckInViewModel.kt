/*
 * Runs the check-in flow as a state machine published through checkInState. initializeCheckIn
 * picks the first state from the patient's painAndOpioid record and starts a disclaimer check. The
 * welcome step and that check can finish in either order, and completeWelcome runs once both are
 * done, routing to CheckInDisclaimer or CheckInStart. Screens advance the flow through the public
 * complete methods.
 */
package com.calvirio.engagement

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calvirio.login.UserPolicyManager
import com.calvirio.network.Resource
import com.calvirio.network.patient.PatientApi
import com.calvirio.network.security.UserPolicyApi
import com.calvirio.network.security.UserPolicyType
import com.calvirio.repository.PatientRepository

class CheckInViewModel: ViewModel() {
    /**
     * Starts as CheckInLoading; initializeCheckIn returns this same object.
     */
    val checkInState: MutableLiveData<CheckInState> = MutableLiveData(CheckInState.CheckInLoading)
    var adHocCheckIn = false
        private set

    private var welcomeComplete = false
    /**
     * Stays Loading until the disclaimer check finishes. Success then holds whether the disclaimer
     * must be shown.
     */
    private var disclaimerComplete: Resource<Boolean> = Resource.Loading
    /**
     * Generation counter. Each initializeCheckIn increments it, and callbacks ignore results whose
     * captured value is stale. Example: a request made at 1 that returns after a second init
     * (counter 2) is dropped.
     */
    private var disclaimerRequest = 0

    fun initializeCheckIn(adHoc: Boolean = false): LiveData<CheckInState> {
        checkInState.value = CheckInState.CheckInLoading
        adHocCheckIn = adHoc
        disclaimerComplete = Resource.Loading
        disclaimerRequest++

        var checkInReady: PatientApi.PainAndOpioid? = null

        (PatientRepository.patient.value)?.painAndOpioid?.let { painAndOpioid ->
            if (!adHoc && painAndOpioid.checkinRequired) {
                // Scheduled check-in shows the welcome first. The disclaimer result then waits for
                // completeCheckInWelcome.
                welcomeComplete = false
                checkInState.value = CheckInState.CheckInWelcome

                // check disclaimer and then show welcome
                checkDisclaimerRequired()
            } else {
                if (adHoc) {
                    // auto complete welcome since was skipped
                    welcomeComplete = true

                    // check disclaimer and then show disclaimer
                    checkDisclaimerRequired()
                } else {
                    // checkin not required
                    checkInState.value = CheckInState.CheckInNotRequired
                }
            }

            checkInReady = painAndOpioid
        }

        // required data not ready ... not required
        if (checkInReady == null) {
            // Reached when the patient or its painAndOpioid record is null.
            checkInState.value = CheckInState.CheckInNotRequired
        }

        return checkInState
    }

    fun completeCheckInWelcome() {
        welcomeComplete = true

        // complete welcome once the disclaimer check has finished
        if (disclaimerComplete is Resource.Success) {
            completeWelcome()
        }
    }

    fun completeCheckInDisclaimer() {
        prepareCheckInStart()
    }

    fun completeCheckIn() {
        checkInState.value = CheckInState.CheckInComplete
    }

    private fun completeWelcome() {
        ((disclaimerComplete as? Resource.Success<Boolean>)?.data ?: false).let { required ->
            if (required) {
                checkInState.value = CheckInState.CheckInDisclaimer
            } else if (!required) {
                prepareCheckInStart()
            }
        }
    }

    private fun checkDisclaimerRequired() {
        val response = UserPolicyManager.getUserPolicyResponse(UserPolicyType.POLICY_CHECK_IN)
        val request = disclaimerRequest

        // A cached dismissed policy skips the network, and the disclaimer is not required.
        if (response?.dismissed == true) {
            updateDisclaimerRequired(false)
        } else {
            // check if disclaimer agreement is required
            UserPolicyApi.fetchUserPolicy(UserPolicyType.POLICY_CHECK_IN, {
                UserPolicyManager.setUserPolicy(it)
                if (request == disclaimerRequest) updateDisclaimerRequired(!it.dismissed)
            }, {
                // A failed fetch counts as not required, so the flow still reaches the start step.
                if (request == disclaimerRequest) updateDisclaimerRequired(false)
            })
        }
    }

    private fun updateDisclaimerRequired(required: Boolean) {
        disclaimerComplete = Resource.Success(required)

        // complete welcome if the welcome step is already done
        if (welcomeComplete) {
            completeWelcome()
        }
    }

    private fun prepareCheckInStart() {
        // Reads the current patient. Without a patient or painAndOpioid record, the flow goes
        // straight to CheckInComplete.
        checkInState.value = (PatientRepository.patient.value)?.run {
            painAndOpioid?.let {
                CheckInState.CheckInStart(adHocCheckIn, it)
            }
        } ?: CheckInState.CheckInComplete
    }
}
