/*
 * Shows a check-in welcome screen with a greeting built from the patient's first name, an avatar
 * fetched for the patient's surgeon, and a continue button that marks the welcome step complete.
 * Both view models are scoped to the activity, so this screen shares patient data and check-in
 * progress with other screens. On resume it hides the host activity's toolbar.
 */
package com.calvirio.engagement

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.imageview.ShapeableImageView
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.PatientViewModel
import com.calvirio.network.patient.AvatarApi
import com.calvirio.utils.AppHelper
import com.calvirio.utils.decodeBitmap
import com.calvirio.utils.setOnDebounceClickListener
import kotlinx.coroutines.flow.singleOrNull

class CheckInWelcomeFragment : ZimmerFragment() {
    override val viewResID = R.layout.fragment_check_in_welcome

    private val checkInViewModel : CheckInViewModel by activityViewModels()
    private val patientViewModel : PatientViewModel by activityViewModels()

    override fun onBindViewModel(view: View) {
        patientViewModel.patient.observe(this) {
            getView()?.findViewById<TextView>(R.id.checkInGreeting)?.let { v ->
                AppHelper.goneIfEmpty(v, it?.firstName?.let {
                    getString(R.string.checkin_welcome_name_greeting, it)
                })
            }
            // The placeholder is set again on each patient update, so an empty fetch leaves it
            // showing.
            getView()?.findViewById<ShapeableImageView>(R.id.checkInImage)?.setImageResource(R.drawable.avatar_background_clinician)
            // The coroutine suspends whenever the fragment is below the STARTED state.
            lifecycleScope.launchWhenStarted {
                // singleOrNull gives null when the flow emits no bitmap or more than one, so the
                // image is left unchanged.
                decodeBitmap(AvatarApi.getAvatar(it?.surgeonId)).singleOrNull()?.let { bitmap ->
                    getView()?.findViewById<ShapeableImageView>(R.id.checkInImage)?.setImageBitmap(bitmap)
                }
            }
        }

        getView()?.findViewById<Button>(R.id.checkInContinue)?.also {
            it.setOnDebounceClickListener {
                checkInViewModel.completeCheckInWelcome()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning to the screen applies the hidden, title-less
        // toolbar again.
        zimmerActivity {
            it.setNoToolbarChanges(true)
            it.setIncludeContentTopPadding(false)
            it.setToolbarTitleImage(null)
            it.setToolbarTitleString(null)
            it.setHasBackIcon(false)
            it.setHasHelpIcon(false)
            it.showToolbar(false)
        }
    }
}
