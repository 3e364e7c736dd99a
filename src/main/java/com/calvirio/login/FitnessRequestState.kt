/*
 * The three states of a fitness request: loading, succeeded or failed.
 */
package com.calvirio.login

sealed class FitnessRequestState {
    object Loading : FitnessRequestState()
    object Success : FitnessRequestState()
    object Error : FitnessRequestState()
}
