/*
 * Declares five singleton states for a health update, listed from Uninitialized through Posting to
 * Updated.
 */
package com.calvirio.login

sealed class HealthUpdateState{
    object Uninitialized: HealthUpdateState()
    object Initializing: HealthUpdateState()
    object Initialized: HealthUpdateState()
    object Posting: HealthUpdateState()
    object Updated: HealthUpdateState()
}
