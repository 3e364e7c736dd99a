/*
 * Drives the health-access screen by merging three LiveData streams into one Resource stream that
 * the fragment observes: the permission state, the Google sign-in state and the step-recording
 * result. The chain runs from permission Granted to a sign-in check, then from SignedIn to a
 * Fitness recording subscription, and each dead end becomes SkipFragment. Steps that need the
 * user, such as asking for the permission or signing in, come out as Resource.Error carrying a
 * HealthPermissionFragmentState rather than as failures. connectToFitnessApi must run first,
 * because until then skipFragment and the source callbacks have no mediator to write to.
 */
package com.calvirio.login

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.calvirio.ZimmerActivity
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import java.lang.ref.WeakReference

class HealthFragmentViewModel : ViewModel() {

    /**
     * Built once by connectToFitnessApi and reused afterwards; it is null until then, so every
     * write through it before the first connect does nothing.
     */
    private var fragmentStateLiveData: MediatorLiveData<Resource<HealthPermissionFragmentState>>? =
        null
    private val fitnessLiveData = MutableLiveData<FitnessRequestState>()
    private val healthPermission = HealthPermission()
    private val googleSignInProcess = GoogleSignInProcess()
    /**
     * Held weakly so this ViewModel, which outlives configuration changes, does not keep a
     * finished Activity reachable; callbacks that need the Activity do nothing once it has been
     * collected.
     */
    private var currentActivity: WeakReference<Activity>? = null

    fun connectToFitnessApi(activity: Activity): LiveData<Resource<HealthPermissionFragmentState>> {
        currentActivity = WeakReference(activity)
        // A later call only refreshes currentActivity and returns the existing mediator, without
        // fetching the permission state again.
        return fragmentStateLiveData
            ?: run {
                MediatorLiveData<Resource<HealthPermissionFragmentState>>().apply {
                    addSource(healthPermission.permissionsLiveData) {
                        // Requesting and an unset value fall to the else branch and emit nothing,
                        // so the fragment keeps its current state while the system dialog is open.
                        when (healthPermission.permissionsLiveData.value) {
                            // Request is sent as an Error so that the fragment shows the
                            // permission views instead of moving on.
                            HealthPermissionState.Request -> {
                                fragmentStateLiveData
                                    ?.setValue(
                                        Resource.Error(
                                            ZimmerError(
                                                response = HealthPermissionFragmentState.RequestPermission
                                            )
                                        )
                                    )
                            }
                            HealthPermissionState.PermanentlyDenied, HealthPermissionState.Denied -> {
                                fragmentStateLiveData
                                    ?.setValue(Resource.Success(HealthPermissionFragmentState.SkipFragment))
                            }
                            // Granted does not end the flow: it asks the sign-in process to report
                            // its state, which arrives through the second source below.
                            HealthPermissionState.Granted -> {
                                // Check google sign in
                                currentActivity?.get()?.let { current ->
                                    googleSignInProcess.updateGoogleSignInState(current)
                                }
                            }
                            else -> {
                                // Dismiss
                            }
                        }
                    }
                    addSource(googleSignInProcess.googleSignInState) {
                        when (it) {
                            is GoogleSignInState.RequiresSignIn -> {
                                fragmentStateLiveData
                                    ?.setValue(
                                        Resource.Error(
                                            ZimmerError(
                                                response = HealthPermissionFragmentState.RequiresSignIn
                                            )
                                        )
                                    )
                            }
                            is GoogleSignInState.SignInError -> {
                                fragmentStateLiveData
                                    ?.setValue(
                                        Resource.Success(HealthPermissionFragmentState.SkipFragment)
                                    )
                            }
                            is GoogleSignInState.SignedIn -> {
                                // Being signed in is the last gate; recording steps pushes Loading
                                // and then Success or Error into fitnessLiveData, which the third
                                // source handles.
                                currentActivity?.get()?.let { current ->
                                    recordStepsActivity(current)
                                }
                            }
                            else -> {
                                // dismiss
                            }
                        }
                    }
                    addSource(fitnessLiveData) {
                        // Trace: Loading emits Resource.Loading, then Success and Error both end
                        // in SkipFragment, so a failed subscription does not block the user.
                        if (fitnessLiveData.value == FitnessRequestState.Success) {
                            fragmentStateLiveData
                                ?.setValue(Resource.Success(HealthPermissionFragmentState.SkipFragment))
                        } else if (fitnessLiveData.value == FitnessRequestState.Error) {
                            fragmentStateLiveData
                                ?.setValue(Resource.Success(HealthPermissionFragmentState.SkipFragment))
                        } else if (fitnessLiveData.value == FitnessRequestState.Loading) {
                            fragmentStateLiveData?.setValue(Resource.Loading)
                        }
                    }
                    // The value set here is not seen until the mediator has an active observer,
                    // because MediatorLiveData only listens to its sources while active; by then
                    // the next line has stored the mediator, so the callbacks' null-safe writes
                    // take effect.
                    healthPermission.fetchHealthPermissionState(activity)
                    fragmentStateLiveData = this
                }
            }
    }

    fun recordStepsActivity(activity: Activity) {
        // Loading is set before the call so that the fragment disables touch while the
        // subscription is pending.
        fitnessLiveData.value = FitnessRequestState.Loading
        // Subscribes the signed-in account to cumulative step counts; the Task listeners run on
        // the main thread, which setValue requires.
        Fitness.getRecordingClient(
            activity,
            GoogleSignInProcess.getGoogleAccount(activity)
        )
            .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
            .addOnSuccessListener {
                 fitnessLiveData.value = FitnessRequestState.Success
            }
            .addOnFailureListener {
                fitnessLiveData.value = FitnessRequestState.Error
            }
    }

    /**
     * Emits the same SkipFragment as the automatic dead ends, for when the user taps the button a
     * second time.
     */
    fun skipFragment() {
        fragmentStateLiveData
            ?.setValue(Resource.Success(HealthPermissionFragmentState.SkipFragment))
    }

    fun requestPermission(activity: ZimmerActivity) {
        healthPermission.requestPermissions(activity)
    }

    fun onGoogleSignInResult(activity: Activity?, result: Int) {
        googleSignInProcess.onGoogleSignInResult(activity, result)
    }

    fun requestGoogleLogin(activity: ZimmerActivity) {
        googleSignInProcess.requestGoogleLogin(activity)
    }

}
