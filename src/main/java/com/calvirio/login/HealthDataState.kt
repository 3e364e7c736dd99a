/*
 * Combined permission and sign-in status that verifyGoogleAccount emits, one singleton object per
 * outcome.
 */
package com.calvirio.login

sealed class HealthDataState {
    object RequiresSignIn : HealthDataState()
    object SignInFailure : HealthDataState()
    object RequiresPermission : HealthDataState()
    object PermissionFailure : HealthDataState()
    object SignedIn : HealthDataState()
}
