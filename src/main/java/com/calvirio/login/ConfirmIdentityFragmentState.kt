/*
 * Lists the two outcomes carried in fragmentState: a resend request and a completed verification.
 */
package com.calvirio.login

sealed class ConfirmIdentityFragmentState {
    object TryAgainClicked : ConfirmIdentityFragmentState()
    object Complete : ConfirmIdentityFragmentState()
}
