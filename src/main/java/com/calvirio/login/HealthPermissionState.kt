/*
 * Declares the stages of a health permission request as five singleton states, from Request to
 * Granted.
 */
package com.calvirio.login

sealed class HealthPermissionState{
    object Request: HealthPermissionState()
    object Requesting: HealthPermissionState()
    object Denied: HealthPermissionState()
    object PermanentlyDenied: HealthPermissionState()
    object Granted: HealthPermissionState()
}
