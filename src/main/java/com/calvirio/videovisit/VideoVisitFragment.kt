/*
 * Runs the patient side of a video visit. It routes audio to the speaker, asks for camera and
 * microphone permissions, then follows the activity-scoped VideoVisitViewModel's connection state
 * to fetch a room token, start the call, show the wait, error or completion screens, and set up
 * the controls. Once connected, setupControlButtons observes the local video, microphone, audio
 * device, chat, dominant speaker and network quality data, and turns taps into VideoVisitAction
 * calls. Both view models belong to the activity, so call and chat state outlive this fragment.
 * onDestroy ends the connection and restores the saved audio settings.
 */
package com.calvirio.videovisit

import android.app.AlertDialog
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.network.Resource
import com.calvirio.network.videovisit.RoomTokenApi
import com.calvirio.network.videovisit.VideoVisit
import com.calvirio.utils.BackButtonPressedListener
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Logger
import com.calvirio.utils.PermissionsHelper
import com.calvirio.utils.TouchAware
import com.calvirio.utils.setOnDebounceClickListener
import com.twilio.audioswitch.AudioDevice
import com.twilio.video.VideoTrack
import com.twilio.video.VideoView
import tvi.webrtc.VideoSink

class VideoVisitFragment : ZimmerFragment(), BackButtonPressedListener, TouchAware {

    override val viewResID = R.layout.fragment_video_visit

    /**
     * Read from the fragment arguments under "VIDEO_VISIT" on first use. It throws if the
     * arguments or that entry are missing, so the fragment must be created with them.
     */
    private val videoVisit by lazy { requireArguments().getParcelable<VideoVisit>("VIDEO_VISIT")!! }

    /**
     * The activity's volume control stream from before this screen took over. STREAM_SYSTEM is
     * only the starting value until onBindViewModel replaces it; onDestroy puts it back.
     */
    private var savedVolume = AudioManager.STREAM_SYSTEM
    /**
     * Null means the speakerphone state has not been captured yet. The null check in
     * onBindViewModel keeps the first captured value, so a second bind cannot save the forced
     * "true" as the original state.
     */
    private var savedSpeakerphone: Boolean? = null
    /**
     * The remote track now drawn into videoVisitRemote. It is kept so its sink can be detached
     * before another speaker's track is attached; otherwise two tracks would render into one view.
     */
    private var currentVideoTrack: VideoTrack? = null

    internal val viewModel by activityViewModels<VideoVisitViewModel>()
    private val chatViewModel by activityViewModels<VideoVisitChatViewModel>()

    override fun onBindViewModel(view: View) {
        // Show the please-wait overlay at once; it stays until the first dominant-speaker update
        // hides it.
        this.view?.findViewById<ConstraintLayout>(R.id.videoVisitPleaseWait)?.visibility = View.VISIBLE

        withZimmerActivity {
            val activity = this

            activity.setToolbarTitleString(R.string.videovisit_title)
            activity.showToolbar(false)
            activity.setIncludeContentTopPadding(true)
            activity.setHasBackIcon(false)

            // Route call audio to the loudspeaker and make the hardware volume keys control the
            // voice-call stream. Save the earlier stream and speaker state first so onDestroy can
            // put them back.
            val audioManager = activity.getSystemService(AudioManager::class.java)
            if (savedSpeakerphone == null) savedSpeakerphone = audioManager?.isSpeakerphoneOn
            audioManager?.isSpeakerphoneOn = true
            savedVolume = activity.getVolumeControlStream()
            activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)

            val permissions = VideoPermissions()

            // The observer lives on the view lifecycle, so it goes away with the view. Unknown
            // triggers the permission request; the request's result comes back through this same
            // LiveData.
            permissions.permissionsLiveData.observe(this@VideoVisitFragment.viewLifecycleOwner) {
                when {
                    it == VideoPermissionState.Unknown -> {
                        permissions.requestPermissions(activity)
                    }
                    it is VideoPermissionState.Granted -> {
                        // Granted may be emitted more than once, so old observers are cleared
                        // first and only one connection-state observer remains. This observer uses
                        // the fragment's lifecycle, not the view's.
                        viewModel.visitReady.removeObservers(this@VideoVisitFragment)
                        viewModel.visitReady.observe(this@VideoVisitFragment) {
                            when (it) {
                                is VideoVisitConnectState.NotConnected -> {
                                    // Start connection, get room token and initiate connection
                                    getTokenAndInitiate()
                                }
                                is VideoVisitConnectState.Loading -> {}

                                is VideoVisitConnectState.Connected -> {
                                    // Each Connected emission reruns the control setup;
                                    // setupControlButtons clears its own observers first, so
                                    // repeats do not stack.
                                    showVideoControls()
                                    setupControlButtons()
                                }
                                is VideoVisitConnectState.PleaseWait -> {
                                    // These lookups go through the activity rather than the
                                    // fragment view, so they find the views only while they are
                                    // attached to the activity's hierarchy.
                                    activity.findViewById<ConstraintLayout>(R.id.videoVisitRemoteGroup)?.visibility =
                                        View.GONE
                                    activity.findViewById<ConstraintLayout>(R.id.videoVisitPleaseWait)?.visibility =
                                        View.VISIBLE
                                }
                                is VideoVisitConnectState.Error -> {
                                    // Closing the system-issue dialog finishes the whole activity,
                                    // not just this fragment.
                                    DialogHelper.systemIssueDialog(this@VideoVisitFragment.activity) {
                                        this@VideoVisitFragment.activity?.finish()
                                    }
                                }
                                is VideoVisitConnectState.Disconnected -> {
                                    activity.loadFragment(VideoVisitCompleteFragment(), false)
                                }
                                else -> {}
                            }

                        }
                    }
                    it is VideoPermissionState.PermanentlyDeniedCamera -> {
                        PermissionsHelper.cameraPermissions(activity)
                    }
                    it is VideoPermissionState.PermanentlyDeniedMic -> {
                        PermissionsHelper.microphonePermissions(activity)
                    }
                }
            }
        }
    }

    /**
     * Pops every entry down to and including the one named after VideoVisitDisclaimerFragment's
     * simple class name. If no entry has that name, nothing is popped.
     */
    override fun onBackButtonPressed() {
        // Go back to the disclaimer
        activity?.supportFragmentManager?.popBackStack(
            VideoVisitDisclaimerFragment::class.simpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the fragment always ends the call, because the view model itself belongs to
        // the activity and would otherwise keep the connection alive.
        viewModel.performAction(VideoVisitAction.EndConnection)
        // Reset the audio to its previous state
        activity?.setVolumeControlStream(savedVolume)
        // The speakerphone is restored only if a value was captured; if onBindViewModel never ran,
        // it is left alone.
        savedSpeakerphone?.let { activity?.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = it }
    }

    private fun showVideoControls() {
        // Missing views come back as null and are skipped by the safe call below.
        val viewsToShow = listOf(
            view?.findViewById<View>(R.id.videoVisitControls),
            view?.findViewById<View>(R.id.videoVisitDominantSpeaker),
            view?.findViewById<View>(R.id.videoVisitAudio)
        )

        viewsToShow.forEach {
            it?.visibility = View.VISIBLE
        }
    }

    /**
     * Sets the FAB's icon, icon tint and background tint from resource ids, resolving the colors
     * with the activity's theme. It needs an attached activity, because requireActivity throws
     * otherwise.
     */
    private fun FloatingActionButton.applyConfig(image: Int, imageTint: Int, bgTint: Int) {
        this.setImageDrawable(ContextCompat.getDrawable(requireActivity(), image))
        this.imageTintList = this.resources.getColorStateList(imageTint, requireActivity().theme)
        this.backgroundTintList = this.resources.getColorStateList(bgTint, requireActivity().theme)
    }

    /**
     * Called on every Connected state. Each LiveData observer is removed before it is re-added,
     * and each click listener is replaced, so running this repeatedly leaves one of each.
     */
    private fun setupControlButtons() {

        viewModel.localVideo.removeObservers(this)
        viewModel.localVideo.observe(this) {

            // The when covers both local-video event types. "On" gives a white icon on grey and
            // "Off" a grey icon on white, so the camera button shows its state by inverted colors.
            val (icon, imageTint, bgTint) = when (it) {
                is VideoVisitLocalVideoEvents.VideoTrackOn -> {
                    // The local track is attached to the preview only when video turns on; the
                    // "Off" branch never detaches it.
                    view?.findViewById<VideoView>(R.id.videoVisitLocal)?.let { videoView ->
                        it.localVideoTrack.addSink(videoView)
                    }
                    Triple(R.drawable.ic_videocam, R.color.fab_white, R.color.fab_grey)
                }
                is VideoVisitLocalVideoEvents.VideoTrackOff -> {
                    Triple(R.drawable.ic_videocam_off, R.color.fab_grey, R.color.fab_white)
                }
            }
            view?.findViewById<FloatingActionButton>(R.id.videoVisitCamera)?.applyConfig(
                icon,
                imageTint,
                bgTint
            )

            // The local group is always shown. it.enabled then chooses between the live preview
            // and the camera-off placeholder.
            view?.findViewById<ConstraintLayout>(R.id.videoVisitLocalGroup)?.visibility = View.VISIBLE
            view?.findViewById<VideoView>(R.id.videoVisitLocal)?.visibility =
                if (it.enabled) View.VISIBLE else View.GONE
            view?.findViewById<ImageView>(R.id.videoVisitLocalOff)?.visibility =
                if (it.enabled) View.GONE else View.VISIBLE
        }

        view?.findViewById<FloatingActionButton>(R.id.videoVisitMicrophone)?.setOnDebounceClickListener {
            // The tap only sends the action; the icon changes later, when micEnabled emits the new
            // state.
            viewModel.performAction(VideoVisitAction.ToggleAudio)
        }

        viewModel.micEnabled.removeObservers(this)
        viewModel.micEnabled.observe(this) { enabled ->

            val (icon, imageTint, bgTint) = when (enabled) {
                true -> {
                    // Turning the mic on also re-enables the local group and the audio-device
                    // button; the false branch never disables them.
                    view?.findViewById<ConstraintLayout>(R.id.videoVisitLocalGroup)?.isEnabled = true
                    view?.findViewById<FloatingActionButton>(R.id.videoVisitAudio)?.isEnabled = true
                    Triple(R.drawable.ic_mic, R.color.fab_white, R.color.fab_grey)
                }
                false -> {
                    Triple(R.drawable.ic_mic_off, R.color.fab_grey, R.color.fab_white)
                }
            }

            view?.findViewById<FloatingActionButton>(R.id.videoVisitMicrophone)?.applyConfig(
                icon,
                imageTint,
                bgTint
            )
        }

        viewModel.audioDevice.removeObservers(this)
        viewModel.audioDevice.observe(this) {
            updateAudioDeviceIcon(it)
        }

        view?.findViewById<FloatingActionButton>(R.id.videoVisitCamera)?.setOnDebounceClickListener {
            viewModel.performAction(VideoVisitAction.ToggleVideo)
        }

        // canCameraSwitch is read once per setup, so this visibility is not refreshed until the
        // next Connected state.
        view?.findViewById<FloatingActionButton>(R.id.videoVisitSwitchCamera)?.visibility =
            if (viewModel.canCameraSwitch) View.VISIBLE else View.GONE

        view?.findViewById<FloatingActionButton>(R.id.videoVisitSwitchCamera)?.setOnDebounceClickListener {
            viewModel.performAction(VideoVisitAction.SwitchCamera)
        }

        // Chat section
        chatViewModel.chatButtonState.removeObservers(this)
        chatViewModel.chatButtonState.observe(this) {
            updateChatButton(it)
        }

        view?.findViewById<FloatingActionButton>(R.id.videoVisitChat)?.setOnDebounceClickListener {
            // Opens the chat screen on top of this one; the chat view model is shared through the
            // activity.
            zimmerActivity?.loadFragment(VideoVisitChatFragment(), true)
        }

        // Disconnect pop up
        view?.findViewById<FloatingActionButton>(R.id.videoVisitEnd)?.setOnDebounceClickListener {
            // Ending the call needs a confirmation. Only the positive button sends EndConnection,
            // and cancelling does nothing.
            zimmerActivity {
                DialogHelper.customAlertDialog(
                    activity = it,
                    titleResID = R.string.endvisit_title,
                    messageResID = R.string.endvisit_message,
                    positiveLabel = R.string.gen_yes,
                    negativeLabel = R.string.gen_no,
                    positiveButtonOnClickListener = { _ ->
                        viewModel.performAction(
                            VideoVisitAction.EndConnection
                        )
                    },
                    cancelOnClickListener = null
                )
            }
        }

        view?.findViewById<FloatingActionButton>(R.id.videoVisitAudio)?.setOnDebounceClickListener {
            showAudioDevices()
        }

        viewModel.dominantSpeaker.removeObservers(this)
        viewModel.dominantSpeaker.observe(this) { speaker ->
            view?.findViewById<ConstraintLayout>(R.id.videoVisitPleaseWait)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(R.id.videoVisitRemoteGroup)?.visibility = View.VISIBLE

            speaker.videoTrack?.let { track ->
                view?.findViewById<VideoView?>(R.id.videoVisitRemote)?.apply {
                    // Detach the view from the previous speaker's track before attaching the new
                    // one; see currentVideoTrack.
                    currentVideoTrack?.removeSink(this as VideoSink)
                    currentVideoTrack = track
                    track.addSink(this as VideoSink)
                    // A muted remote camera still has a track. It is attached but hidden, and the
                    // remote-off placeholder is shown instead.
                    visibility = if (track.isEnabled) View.VISIBLE else View.GONE
                    view?.findViewById<ConstraintLayout>(R.id.videoVisitRemoteOff)?.visibility =
                        if (track.isEnabled) View.GONE else View.VISIBLE
                }
            } ?: run {
                // With no video track, only the placeholder is shown. currentVideoTrack keeps its
                // old sink in this case.
                view?.findViewById<ConstraintLayout>(R.id.videoVisitRemoteOff)?.visibility =
                    View.VISIBLE
                view?.findViewById<VideoView?>(R.id.videoVisitRemote)?.visibility =
                    View.GONE
            }

            view?.findViewById<TextView>(R.id.videoVisitDominantSpeaker)?.apply {
                text = speaker.name
                visibility = View.VISIBLE
            }
            updateAlsoInClinicians(speaker.otherNames)
        }

        viewModel.localNetworkQuality.removeObservers(this)
        viewModel.localNetworkQuality.observe(this) {
            // The patient flag is always true here, so only the patient wording is used; it.good
            // alone decides whether the banner shows.
            showNetworkQuality(it.good, true)
        }
    }

    /**
     * Fetches a room token for the visit. A non-empty token starts the video connection and sets
     * up chat with the same token and visit. A null or empty token, or an error, shows the abort
     * dialog. Other states such as loading are ignored.
     */
    private fun getTokenAndInitiate() {
        observeWithTouch(RoomTokenApi.getPatientRoomToken(videoVisit.visitId), this) {
            when (it) {
                is Resource.Success -> {
                    // takeIf turns an empty token into null, so the missing-token and empty-token
                    // cases both reach the abort branch below.
                    it.data.token.let { token ->
                        token.takeIf { it.isNullOrEmpty().not() }
                    }?.let {
                        viewModel.performAction(VideoVisitAction.StartConnection(videoVisit, it))
                        chatViewModel.initialize(it, videoVisit)
                    } ?: run {
                        activity?.let { DialogHelper.abortDialog(it) }
                    }
                }
                is Resource.Error -> {
                    activity?.let { DialogHelper.abortDialog(it) }
                }
                else -> {}
            }
        }
    }

    /**
     * First lines up the chat preview guideline with the chat button, then sets clickability and
     * the unread group from the state. Worked example: left 600, right 744, parent width 1080
     * gives a guideline begin of 600 - 1080 + 744 = 264. With no view, all values fall back to 0.
     */
    private fun updateChatButton(chatState: ChatButtonState?) {
        val lLeft = view?.findViewById<FloatingActionButton>(R.id.videoVisitChat)?.left ?: 0
        val lRight = view?.findViewById<FloatingActionButton>(R.id.videoVisitChat)?.right ?: 0
        val lWidth = (view?.findViewById<FloatingActionButton>(R.id.videoVisitChat)?.parent as? View)?.width ?: 0

        view?.findViewById<Guideline>(R.id.videoVisitChatPreviewStartGuideline)
            ?.apply {
                setGuidelineBegin(lLeft - lWidth + lRight)
            }

        when (chatState) {
            is ChatButtonState.Unread -> {
                view?.findViewById<FloatingActionButton>(R.id.videoVisitChat)?.isClickable = true
                view?.findViewById<Group>(R.id.videoVisitUnreadChatGroup)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.videoVisitChatBadge)?.apply {
                    // In the Unread state, the badge shows the unread count and the preview shows
                    // the latest text.
                    text = chatState.count.toString()
                }
                view?.findViewById<TextView>(R.id.videoVisitChatPreview)?.apply {
                    text = chatState.preview
                }
            }

            ChatButtonState.Ready -> {
                view?.findViewById<FloatingActionButton>(R.id.videoVisitChat)?.isClickable = true
                view?.findViewById<Group>(R.id.videoVisitUnreadChatGroup)?.visibility = View.GONE
            }

            // Null is treated like Loading: the button cannot be tapped and the unread group is
            // hidden.
            ChatButtonState.Loading, null -> {
                view?.findViewById<FloatingActionButton>(R.id.videoVisitChat)?.isClickable = false
                view?.findViewById<Group>(R.id.videoVisitUnreadChatGroup)?.visibility = View.GONE
            }
        }
    }

    private fun log(message: String?) {
        // A null message is shown and logged as "Unknown"; the on-screen TextView is updated only
        // if it exists in the layout.
        val messageText = message ?: "Unknown"
        view?.findViewById<TextView>(R.id.videoChatMessage)?.let { tv ->
            tv.text = messageText
        }
        Logger.info(messageText)
    }

    /**
     * good hides or shows the poor-connection banner. patient chooses between the patient message
     * and the clinician message.
     */
    private fun showNetworkQuality(good: Boolean = true, patient: Boolean = true) {
        view?.findViewById<ConstraintLayout>(R.id.videoVisitPoorConnection)?.visibility = if (good) View.GONE else View.VISIBLE
        val messageId = when (patient) {
            true -> {
                R.string.videovisit_poor_connection_message
            }
            false -> {
                R.string.videovisit_poor_connection_clinician_message
            }
        }

        view?.findViewById<TextView>(R.id.videoVisitPoorConnectionMessage)?.apply {
            setText(messageId)
        }
    }

    private fun showAudioDevices() {
        // The audio devices come as a pair: the selected device and the full list. With no
        // selected device, no dialog appears.
        val (selectedAudioDevice, audioDevices) = viewModel.audioDevices
        selectedAudioDevice?.let {
            // If the selected device is not in the list, indexOf gives -1, and the dialog then
            // opens with no item checked.
            val selectedDeviceIndex = audioDevices.indexOf(it)
            val listItems = audioDevices.map { it.name }

            zimmerActivity { activity ->
                AlertDialog.Builder(activity).apply {
                    setSingleChoiceItems(
                        listItems.toTypedArray(),
                        selectedDeviceIndex
                    ) { dialog, index ->
                        dialog.dismiss()
                        // Picking an item closes the dialog and sends the device at that list
                        // position to the view model.
                        viewModel.setAudioDevice(audioDevices[index])
                    }
                }.create().show()
            }
        }
    }

    /**
     * Maps the four known AudioDevice kinds to icons and logs the class name. Any other kind
     * leaves the icon as it is and logs nothing.
     */
    private fun updateAudioDeviceIcon(selectedAudioDevice: AudioDevice) {
        val pair = when (selectedAudioDevice) {
            is AudioDevice.BluetoothHeadset -> {
                Pair(selectedAudioDevice::class.simpleName, R.drawable.ic_bluetooth)
            }
            is AudioDevice.WiredHeadset -> {
                Pair(selectedAudioDevice::class.simpleName, R.drawable.ic_headset_mic)
            }
            is AudioDevice.Earpiece -> {
                Pair(selectedAudioDevice::class.simpleName, R.drawable.ic_phone_android)
            }
            is AudioDevice.Speakerphone -> {
                Pair(selectedAudioDevice::class.simpleName, R.drawable.ic_speaker_phone)
            }
            else -> {
                null
            }
        }
        pair?.let { (audioDeviceName, audioDeviceMenuIcon) ->
            log(audioDeviceName)
            view?.findViewById<FloatingActionButton>(R.id.videoVisitAudio)
                ?.setImageResource(audioDeviceMenuIcon)
        }
    }

    /**
     * Shows the other clinicians in the call by count: none hides the banner, one shows the name,
     * and two are joined through a format string. Three or more match no branch, so the banner
     * keeps its previous state.
     */
    private fun updateAlsoInClinicians(otherNames: List<String>) {
        when (otherNames.size) {
            0 -> {
                view?.findViewById<ConstraintLayout>(R.id.videoVisitAlsoIn)?.visibility = View.GONE
            }
            1 -> {
                view?.findViewById<ConstraintLayout>(R.id.videoVisitAlsoIn)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.videoVisitAlsoInName)?.text = otherNames[0]
            }
            2 -> {
                view?.findViewById<ConstraintLayout>(R.id.videoVisitAlsoIn)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.videoVisitAlsoInName)?.text = getString(R.string.videovisit_alsoincall_clinicians, otherNames[0], otherNames[1])
            }
        }
    }
}
