/*
 * Tracks whether the Google account for this app may read step-count delta and cumulative data
 * through Google Fit, and publishes the result in googleSignInState. updateGoogleSignInState
 * checks the permissions and posts RequiresSignIn, carrying account and options, or SignedIn.
 * requestGoogleLogin starts the permission request with GOOGLE_FIT_PERMISSIONS_REQUEST_CODE, and
 * the caller forwards the result code to onGoogleSignInResult, which rechecks on RESULT_OK and
 * otherwise posts SignInError. State is set via value, so these methods belong on the main thread.
 */
package com.calvirio.login

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

class GoogleSignInProcess {
    val googleSignInState = MutableLiveData<GoogleSignInState>()

    fun updateGoogleSignInState(activity: Activity) {
        val fitnessOptions = fitnessOptions
        val gsa = getGoogleAccount(activity)
        if (!GoogleSignIn.hasPermissions(gsa, fitnessOptions)) {
            googleSignInState.value = GoogleSignInState.RequiresSignIn(gsa, fitnessOptions)
        } else {
            googleSignInState.value = GoogleSignInState.SignedIn
        }
    }

    fun onGoogleSignInResult(activity: Activity?, resultCode: Int) {
        // A null activity is ignored and no state is posted.
        if (activity == null) return
        when (resultCode) {
            Activity.RESULT_OK -> updateGoogleSignInState(activity)
            else -> googleSignInState.value = GoogleSignInState.SignInError
        }
    }

    fun requestGoogleLogin(activity: Activity) {
        GoogleSignIn.requestPermissions(
                activity,
                GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                getGoogleAccount(activity),
                fitnessOptions)
    }

    companion object {
        /**
         * The getter builds a new FitnessOptions on every access, so the check and the request use
         * equal but separate instances.
         */
        private val fitnessOptions: FitnessOptions
            get() = FitnessOptions.builder()
                    .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
                    .build()

        fun getGoogleAccount(context: Context): GoogleSignInAccount {
            return GoogleSignIn.getAccountForExtension(context, fitnessOptions)
        }

    }


}
