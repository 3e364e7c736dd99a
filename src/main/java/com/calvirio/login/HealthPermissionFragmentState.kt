/*
 * Closed set of screen outcomes: leave the screen, ask for the permission, or sign in.
 */
package com.calvirio.login

sealed class HealthPermissionFragmentState {
    object SkipFragment : HealthPermissionFragmentState()
    object RequestPermission : HealthPermissionFragmentState()
    object RequiresSignIn : HealthPermissionFragmentState()
}
