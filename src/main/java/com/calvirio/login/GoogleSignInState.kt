/*
 * Models the outcome of checking Google sign-in: signed in, failed, or needing sign-in, which
 * carries the account and fitness options extension.
 */
package com.calvirio.login

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension

sealed class GoogleSignInState {
    object SignedIn : GoogleSignInState()
    object SignInError : GoogleSignInState()
    data class RequiresSignIn(
        val account: GoogleSignInAccount,
        val fitnessOptions: GoogleSignInOptionsExtension
    ) :
        GoogleSignInState()
}
