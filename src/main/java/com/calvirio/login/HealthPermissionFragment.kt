/*
 * Shows the health-access screen and turns the view model's Resource stream into UI. Loading
 * blocks touch, and the Error states RequiresSignIn and RequestPermission reveal the permission
 * views and wire up the single button. The button works in two taps: the first starts sign-in, the
 * permission request or step recording, and the second skips the screen. Sign-in results from
 * onActivityResult go back to the view model, whose sign-in source then continues the chain.
 */
package com.calvirio.login

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerFragment
import com.calvirio.network.Resource

class HealthPermissionFragment : ZimmerFragment() {

    override val viewResID: Int = R.layout.fragment_health_permission
    private lateinit var viewModel: HealthFragmentViewModel

    override fun onBindViewModel(view: View) {
        hideVKB()
        withZimmerActivity {
            val activity: ZimmerActivity = this
            activity.setToolbarTitleString(R.string.activate_health_access_title)
            activity.setIncludeContentTopPadding(false)
            activity.setHasBackIcon(false)
            activity.showToolbar(true)

            (activity as? ActivationActivity)?.hideBottomNavigation()

            // Scoped to the activity, so the view model and its cached mediator survive this
            // fragment's view being recreated.
            viewModel = ViewModelProvider(activity).get(HealthFragmentViewModel::class.java)

            val result = viewModel.connectToFitnessApi(activity)

            // Bound to the view lifecycle so the observer is dropped along with the view;
            // observing again replays the latest state.
            result.observe(this@HealthPermissionFragment.viewLifecycleOwner, Observer {
                when (it) {
                    is Resource.Success -> {
                    }
                    is Resource.Error -> {
                        when (it.error.response) {
                            HealthPermissionFragmentState.RequiresSignIn -> {
                                // On API 29 and above the login intent is launched at once and the
                                // button only skips; below that, the first tap launches the login.
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    // Automatically show Google login intent
                                    activity.findViewById<Group>(R.id.healthPermissionViews)?.setVisibility(
                                        View.VISIBLE
                                    )
                                    viewModel.requestGoogleLogin(activity)
                                    activity.findViewById<Button>(R.id.healthPermissionButton)?.setOnClickListener {
                                        skipFragment()
                                    }
                                } else {
                                    activity.enableTouch(true)
                                    activity.findViewById<Group>(R.id.healthPermissionViews)?.setVisibility(
                                        View.VISIBLE
                                    )
                                    activity.findViewById<Button>(R.id.healthPermissionButton)?.setOnClickListener {
                                        viewModel.requestGoogleLogin(activity)
                                        activity.findViewById<Button>(R.id.healthPermissionButton)
                                            ?.setOnClickListener {
                                                skipFragment()
                                            }
                                    }
                                }
                            }
                            HealthPermissionFragmentState.RequestPermission -> {
                                    activity.enableTouch(true)
                                    activity.findViewById<Group>(R.id.healthPermissionViews)?.setVisibility(
                                        View.VISIBLE
                                    )
                                    // The listener replaces itself after the first tap, so a
                                    // second tap skips the screen instead of asking again.
                                    activity.findViewById<Button>(R.id.healthPermissionButton)?.setOnClickListener {
                                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                            viewModel.requestPermission(activity)
                                        } else {
                                            viewModel.recordStepsActivity(activity)
                                        }
                                        activity.findViewById<Button>(R.id.healthPermissionButton)?.setOnClickListener {
                                            skipFragment()
                                        }
                                    }
                            }
                            else -> {
                                // Dismiss
                            }
                        }
                    }
                    // Touch stays blocked until an Error branch that calls enableTouch(true) runs.
                    Resource.Loading -> {
                        activity.enableTouch(false)
                    }
                }
            })
        }
    }

    private fun skipFragment() {
        viewModel.skipFragment()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE) {
            // Here activity is the fragment's host and may be null once the fragment is detached,
            // which onGoogleSignInResult accepts; other request codes are left to the superclass
            // call.
            viewModel.onGoogleSignInResult(activity, resultCode)
        }
    }
}
