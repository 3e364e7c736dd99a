/*
 * Shows the details of one scheduled video visit, read from the fragment arguments, and carries
 * out what an activity-scoped view model asks for. Binding sets up the toolbar and then observes
 * the view model's state, which can disable touch, request permissions, open the system calendar,
 * or show an error or privacy-policy dialog. It then fills in the clinician names, the avatar
 * (loaded in the background), the instructions and the date and time. Whether the visit starts
 * within ten minutes decides whether the join button or the add-to-calendar and change-appointment
 * parts are shown.
 */
package com.calvirio.videovisit

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.imageview.ShapeableImageView
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.network.patient.AvatarApi
import com.calvirio.network.videovisit.VideoVisit
import com.calvirio.utils.DateHelper
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.PermissionsHelper
import com.calvirio.utils.decodeBitmap
import com.calvirio.utils.setOnDebounceClickListener
import kotlinx.coroutines.flow.singleOrNull

class VideoVisitInfoFragment : ZimmerFragment() {
    override val viewResID = R.layout.fragment_video_visit_welcome

    override fun onBindViewModel(view: View) {
        withZimmerActivity {
            setToolbarTitleString(R.string.videovisit_title)
            showToolbar(true)
            setHasBackIcon(true)
            // With the view as lifecycle owner, the observer is removed once the view is
            // destroyed.
            visitInfoViewModel.viewState.observe(this@VideoVisitInfoFragment.viewLifecycleOwner) { state ->
                enableTouch(state != VideoVisitInfoState.Loading)
                // Loading and Enabled fall to the else branch, so their only effect is the
                // enableTouch call above.
                when (state) {
                    VideoVisitInfoState.RequestPermissions -> visitInfoViewModel.requestPermissions(this)
                    VideoVisitInfoState.PermanentlyDeniedCamera -> PermissionsHelper.cameraPermissions(this)
                    VideoVisitInfoState.PermanentlyDeniedMic -> PermissionsHelper.microphonePermissions(this)
                    is VideoVisitInfoState.OpenCalendar -> openCalendar()
                    VideoVisitInfoState.Error -> DialogHelper.systemIssueDialog(this)
                    is VideoVisitInfoState.ShowCalendarPrivacyPolicy -> DialogHelper.policyDialog(
                        this,
                        state.policy.description,
                        visitInfoViewModel::privacyPolicyContinue
                    )
                    else -> Unit
                }
            }
        }

        // clinician name(s)
        getView()?.findViewById<TextView>(R.id.videoWelcomeClinicianName)?.text = videoVisit.sortedClinicians.joinToString("\n")

        // avatar
        lifecycleScope.launchWhenStarted {
            // singleOrNull gives null when the flow emits nothing or more than one value, so in
            // those cases the avatar view keeps its layout visibility.
            val avatar = AvatarApi.getAvatar(videoVisit.primaryClinician?.id).decodeBitmap().singleOrNull()
            if (avatar != null) {
                getView()?.findViewById<ShapeableImageView>(R.id.videoWelcomeAvatar)?.let {
                    it.setImageBitmap(avatar)
                    it.visibility = View.VISIBLE
                }
            }
        }

        // instructions
        val instructionsGroup = getView()?.findViewById<View>(R.id.videoWelcomeInstructionsGroup)!!
        // The body text is set only for non-null instructions, but the group below is hidden for
        // both null and empty text.
        videoVisit.instructions?.let {
            getView()?.findViewById<TextView>(R.id.videoWelcomeInstructionsBody)?.text = it
        }
        instructionsGroup.visibility = if (!(videoVisit.instructions.isNullOrEmpty())) View.VISIBLE else View.GONE

        // date & time of visit
        getView()?.findViewById<TextView>(R.id.videoWelcomeDate)?.text = DateHelper.getWeekDate(videoVisit.startDateTime)
        getView()?.findViewById<TextView>(R.id.videoWelcomeTime)?.text = DateHelper.getTime(videoVisit.startDateTime)

        // next button (if getting close to scheduled time)
        val joinVideoVisitNext = getView()?.findViewById<Button>(R.id.videoWelcomeJoin)
        joinVideoVisitNext?.setOnDebounceClickListener {
            val videoVisitDisclaimerFragment = VideoVisitDisclaimerFragment()
            // Reusing these arguments gives the disclaimer fragment the same visit under the same
            // key.
            videoVisitDisclaimerFragment.arguments = requireArguments()
            (zimmerActivity)?.loadFragment(videoVisitDisclaimerFragment, true)
        }
        // This one flag makes the join button and the calendar and change-appointment parts
        // mutually exclusive.
        val tenMin = videoVisit.inNextTenMinutes()
        joinVideoVisitNext?.isVisible = tenMin

        // add-to-calendar
        getView()?.findViewById<View>(R.id.videoWelcomeBottomDivider)?.isVisible = !tenMin
        getView()?.findViewById<TextView>(R.id.videoWelcomeAddToCalendar)?.let {
            it.isVisible = !tenMin
            it.setOnDebounceClickListener {
                // This only tells the view model; the calendar screen opens when the observer
                // receives OpenCalendar.
                visitInfoViewModel.saveToCalendar()
            }
        }

        // change text (if not coming up on scheduled time)
        getView()?.findViewById<TextView>(R.id.videoWelcomeChangeAppointmentText)?.isVisible = !tenMin
    }

    private fun openCalendar() {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.data = CalendarContract.Events.CONTENT_URI
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, videoVisit.startDateTime.time)
        // Minutes are converted to milliseconds and added to the start time, e.g. 30 minutes adds
        // 30 * 60 * 1000 = 1,800,000 ms.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, videoVisit.startDateTime.time + videoVisit.durationMinutes * 60 * 1000)
        intent.putExtra(CalendarContract.Events.TITLE, videoVisit.calendarSummary)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, videoVisit.calendarDescription)
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, videoVisit.calendarLocation)
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        startActivity(intent)
    }

    /**
     * Read on first use, so missing arguments or a missing "VIDEO_VISIT" entry throw at that
     * point, during binding.
     */
    private val videoVisit: VideoVisit by lazy {
        requireArguments().getParcelable<VideoVisit>("VIDEO_VISIT")!!
    }

    /**
     * Scoped to the host activity, so the same instance and its state are shared with other
     * fragments of that activity and outlive this fragment's view.
     */
    private val visitInfoViewModel: VideoVisitInfoViewModel by activityViewModels()
}
