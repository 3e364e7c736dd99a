/*
 * Runs one video visit on the Twilio Video SDK and shows its state to the screen through LiveData.
 * performAction is the entry point. StartConnection stores the visit and connects, and
 * roomListener's onConnected then calls setupLocalParticipant, which creates audio routing and the
 * camera and microphone tracks and publishes them. The local and remote participant listeners turn
 * SDK callbacks into values for visitReady, localVideo, dominantSpeaker and localNetworkQuality,
 * while most other callbacks only log. The room, localParticipant, track and audioSwitch fields
 * are shared by all of these, and endConnection tears them down; onCleared also runs it.
 */
package com.calvirio.videovisit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calvirio.ZimmerApplication
import com.calvirio.network.videovisit.VideoVisit
import com.calvirio.utils.Logger
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalAudioTrackPublication
import com.twilio.video.LocalDataTrack
import com.twilio.video.LocalDataTrackPublication
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.LocalVideoTrackPublication
import com.twilio.video.NetworkQualityLevel
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TrackPriority
import com.twilio.video.TwilioException
import com.twilio.video.Video
import tvi.webrtc.Camera1Enumerator

class VideoVisitViewModel: ViewModel() {
    /**
     * Stays null until setupLocalParticipant runs after a successful connection, so every use is
     * null-checked.
     */
    private var audioSwitch: AudioSwitch? = null
    /**
     * Set when connectToRoom starts the connection, not when it completes; endConnection
     * disconnects the room but keeps this reference.
     */
    private var room: Room? = null

    /**
     * Non-null only when LocalVideoTrack.create returned a track; while it is null, ToggleVideo
     * and endConnection do nothing with video.
     */
    private var localVideoTrack: LocalVideoTrack? = null
    private var localAudioTrack: LocalAudioTrack? = null

    /**
     * Kept so SwitchCamera can move the running capture to the other lens instead of building a
     * new track.
     */
    private var cameraCapturer: CameraCapturer? = null
    private var localParticipant: LocalParticipant? = null

    /**
     * Passed into every VideoVisitClinician the listeners build; StartConnection sets it before
     * connecting, so it is already in place when participant events arrive.
     */
    private var videoVisit: VideoVisit? = null

    /**
     * Lazy, so the camera list is read only when a camera id is first needed, and then reused for
     * both lookups.
     */
    private val camera1Enumerator by lazy {
        Camera1Enumerator()
    }

    private val frontCameraId by lazy {
        // The first front-facing name the enumerator lists, or null if there is none.
        camera1Enumerator.deviceNames.firstOrNull { camera1Enumerator.isFrontFacing(it) }
    }

    private val backCameraId by lazy {
        camera1Enumerator.deviceNames.firstOrNull { camera1Enumerator.isBackFacing(it) }
    }

    /**
     * Computed once; true only when both a front and a back camera were found, which is the same
     * check switchCamera makes before it does anything.
     */
    val canCameraSwitch by lazy { frontCameraId != null && backCameraId != null }

    /**
     * Starts as NotConnected, then moves to Connected, PleaseWait, Error or Disconnected as the
     * room listener reports.
     */
    private val mutableVisitReady = MutableLiveData<VideoVisitConnectState>(VideoVisitConnectState.NotConnected)
    val visitReady: LiveData<VideoVisitConnectState> = mutableVisitReady

    /**
     * Has no value until AudioSwitch reports a device or setAudioDevice is called.
     */
    private val mutableAudioDevice = MutableLiveData<AudioDevice>()
    var audioDevice: LiveData<AudioDevice> = mutableAudioDevice

    /**
     * Starts Off and turns On only when the SDK confirms the camera track was published, or when
     * ToggleVideo re-enables it.
     */
    private val mutableLocalVideo = MutableLiveData<VideoVisitLocalVideoEvents>(VideoVisitLocalVideoEvents.VideoTrackOff)
    val localVideo: LiveData<VideoVisitLocalVideoEvents> = mutableLocalVideo

    /**
     * False until setupLocalParticipant sets it true; after that, ToggleAudio keeps it equal to
     * the audio track's enabled flag.
     */
    private val mutableMicEnabled = MutableLiveData<Boolean>(false)
    val micEnabled: LiveData<Boolean> = mutableMicEnabled

    /**
     * Has no initial value, so observers get nothing until a remote callback or a participant
     * leaving picks a clinician.
     */
    private val mutableDominantSpeaker = MutableLiveData<VideoVisitClinician>()
    val dominantSpeaker: LiveData<VideoVisitClinician> = mutableDominantSpeaker

    /**
     * Starts as Good and changes only when the local participant listener receives a quality
     * level.
     */
    private val mutableLocalNetworkQuality = MutableLiveData<VideoVisitLocalNetwork>(VideoVisitLocalNetwork.NetworkQualityGood)
    val localNetworkQuality: LiveData<VideoVisitLocalNetwork> = mutableLocalNetworkQuality

    /**
     * These callbacks assign LiveData through value rather than postValue, which requires them to
     * run on the main thread.
     */
    private val roomListener = object: Room.Listener {
        /* Room Connected */
        override fun onConnected(room: Room) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)

            // Connected is set before the local tracks exist, so when observers first see it,
            // localVideo and micEnabled still hold Off and false.
            mutableVisitReady.value = VideoVisitConnectState.Connected

            room.localParticipant?.let {
                setupLocalParticipant(it)
            }

            // Participants already present at connect time get the listener here, and
            // onParticipantConnected covers those who join later; without both, their track events
            // would go unheard.
            if (room.remoteParticipants.isNotEmpty()) {
                val remoteParticipants = room.remoteParticipants
                remoteParticipants.forEach {
                    it.setListener(remoteParticipantListener)
                }
            }
        }
        /* Room Failed */
        override fun onConnectFailure(room: Room, twilioException: TwilioException) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
            // audioSwitch is created only after a successful connection, so here it is non-null
            // only if an earlier connection in this ViewModel made one.
            audioSwitch?.deactivate()
            mutableVisitReady.value = VideoVisitConnectState.Error
        }
        /* Room Reconnecting */
        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }
        /* Room Reconnected */
        override fun onReconnected(room: Room) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }
        /* Room Disconnected */
        override fun onDisconnected(room: Room, twilioException: TwilioException?) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
            audioSwitch?.deactivate()
            // Disconnected is set whether or not an exception came with the callback, because the
            // exception is never inspected.
            mutableVisitReady.value = VideoVisitConnectState.Disconnected
        }
        /* Remote Participant Connected */
        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            log((object : Any() {}.javaClass.enclosingMethod?.name ?: "Unknown") + " ${remoteParticipant.identity}")

            // Only the listener is attached here; who gets shown is decided later, when this
            // participant's video is subscribed.
            remoteParticipant.setListener(remoteParticipantListener)
        }
        /* Remote Participant Disconnected */
        override fun onParticipantDisconnected(
            room: Room,
            remoteParticipant: RemoteParticipant
        ) {
            log((object : Any() {}.javaClass.enclosingMethod?.name ?: "Unknown") + " ${remoteParticipant.identity}")

            (room.dominantSpeaker ?: room.remoteParticipants.firstOrNull())?.let {
                mutableDominantSpeaker.value =
                    VideoVisitClinician(it, videoVisit, room)
            } ?:
            run {
                mutableVisitReady.value = VideoVisitConnectState.PleaseWait
            }
        }
        /* Dominant Speaker Changed */
        override fun onDominantSpeakerChanged(
            room: Room,
            remoteParticipant: RemoteParticipant?
        ) {
            log((object : Any() {}.javaClass.enclosingMethod?.name ?: "Unknown") + " ${remoteParticipant?.identity} Network Level: ${remoteParticipant?.networkQualityLevel?.name}")

            // A null participant means no one is dominant right now; the clinician last shown is
            // kept, not cleared.
            remoteParticipant?.let { remoteParticipant ->
                mutableDominantSpeaker.value =
                    VideoVisitClinician(remoteParticipant, videoVisit, room)
            }
        }
        override fun onRecordingStarted(room: Room) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }
        override fun onRecordingStopped(room: Room) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }
    }

    private val localParticipantListener = object: LocalParticipant.Listener {
        override fun onAudioTrackPublished(
            localParticipant: LocalParticipant,
            localAudioTrackPublication: LocalAudioTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onAudioTrackPublicationFailed(
            localParticipant: LocalParticipant,
            localAudioTrack: LocalAudioTrack,
            twilioException: TwilioException
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onVideoTrackPublished(
            localParticipant: LocalParticipant,
            localVideoTrackPublication: LocalVideoTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)

            // The track is taken from the publication, so localVideo turns On only after the SDK
            // accepts the track created in setupLocalParticipant.
            mutableLocalVideo.value = VideoVisitLocalVideoEvents.VideoTrackOn(localVideoTrackPublication.localVideoTrack)
        }

        override fun onVideoTrackPublicationFailed(
            localParticipant: LocalParticipant,
            localVideoTrack: LocalVideoTrack,
            twilioException: TwilioException
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)

            // A failed publish reports Off even though the local track still exists.
            mutableLocalVideo.value = VideoVisitLocalVideoEvents.VideoTrackOff
        }

        override fun onDataTrackPublished(
            localParticipant: LocalParticipant,
            localDataTrackPublication: LocalDataTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onDataTrackPublicationFailed(
            localParticipant: LocalParticipant,
            localDataTrack: LocalDataTrack,
            twilioException: TwilioException
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onNetworkQualityLevelChanged(
            localParticipant: LocalParticipant,
            networkQualityLevel: NetworkQualityLevel
        ) {
            super.onNetworkQualityLevelChanged(localParticipant, networkQualityLevel)

            log((object : Any() {}.javaClass.enclosingMethod?.name) + " Local Level: ${networkQualityLevel.name}")

            // Levels ZERO and ONE count as poor, and every other level reports Good. Example: a
            // drop from THREE to ONE sets Poor, and a later rise to TWO sets Good again.
            when (networkQualityLevel) {
                NetworkQualityLevel.NETWORK_QUALITY_LEVEL_ZERO,
                NetworkQualityLevel.NETWORK_QUALITY_LEVEL_ONE -> {
                    mutableLocalNetworkQuality.value = VideoVisitLocalNetwork.NetworkQualityPoor
                }
                else -> {
                    mutableLocalNetworkQuality.value = VideoVisitLocalNetwork.NetworkQualityGood
                }
            }
        }
    }

    /**
     * Attached to each remote participant by onConnected and onParticipantConnected. Only video
     * subscribed, enabled and disabled events change state; the other callbacks only log.
     */
    private val remoteParticipantListener = object: RemoteParticipant.Listener {

        override fun onAudioTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onAudioTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onAudioTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onAudioTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            twilioException: TwilioException
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onAudioTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onAudioTrackPublishPriorityChanged(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            trackPriority: TrackPriority
        ) {
            super<RemoteParticipant.Listener>.onAudioTrackPublishPriorityChanged(remoteParticipant, remoteAudioTrackPublication, trackPriority)

            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onVideoTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onVideoTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onVideoTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)

            (room?.dominantSpeaker ?: room?.remoteParticipants?.firstOrNull())?.let {
                mutableDominantSpeaker.value =
                    VideoVisitClinician(it, videoVisit, room)
            } ?: run {
                mutableDominantSpeaker.value =
                    VideoVisitClinician(remoteParticipant, videoVisit, room)
            }
        }

        override fun onVideoTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            twilioException: TwilioException
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onVideoTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onVideoTrackPublishPriorityChanged(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            trackPriority: TrackPriority
        ) {
            super<RemoteParticipant.Listener>.onVideoTrackPublishPriorityChanged(remoteParticipant, remoteVideoTrackPublication, trackPriority)

            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onDataTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onDataTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onDataTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            remoteDataTrack: RemoteDataTrack
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onDataTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            twilioException: TwilioException
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onDataTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            remoteDataTrack: RemoteDataTrack
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onDataTrackPublishPriorityChanged(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            trackPriority: TrackPriority
        ) {
            super<RemoteParticipant.Listener>.onDataTrackPublishPriorityChanged(remoteParticipant, remoteDataTrackPublication, trackPriority)

            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onAudioTrackEnabled(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onAudioTrackDisabled(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)
        }

        override fun onVideoTrackEnabled(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)

            // A new VideoVisitClinician is sent even for the same participant, and LiveData
            // delivers every assignment, so observers see the camera change. It also replaces
            // whichever participant was shown before.
            mutableDominantSpeaker.value =
                VideoVisitClinician(remoteParticipant, videoVisit, room)
        }

        override fun onVideoTrackDisabled(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            log(object : Any() {}.javaClass.enclosingMethod?.name)

            // Same new value on disable, so observers learn the camera went off; this also
            // replaces whoever was shown.
            mutableDominantSpeaker.value =
                VideoVisitClinician(remoteParticipant, videoVisit, room)
        }

        override fun onNetworkQualityLevelChanged(
            remoteParticipant: RemoteParticipant,
            networkQualityLevel: NetworkQualityLevel
        ) {
            super.onNetworkQualityLevelChanged(remoteParticipant, networkQualityLevel)

            // Remote levels are only logged and change no LiveData.
            log((object : Any() {}.javaClass.enclosingMethod?.name) + " Remote Level: ${networkQualityLevel.name}")
        }
    }

    private fun switchCamera(capturer: CameraCapturer) {
        // Returns at once unless both a front and a back camera were found.
        if (!canCameraSwitch) return

        // Example: a capturer on the front id moves to the back id, and the back id moves to the
        // front. An id that matches neither moves to the front camera, or to the back one if there
        // is no front.
        val newCameraId =
            when (capturer.cameraId) {
                frontCameraId -> backCameraId
                backCameraId -> frontCameraId
                else -> frontCameraId ?: backCameraId
            }

        // Once canCameraSwitch has passed, both ids are non-null, so a camera id is always chosen
        // here.
        newCameraId?.let { capturer.switchCamera(it) }
    }

    override fun onCleared() {
        super.onCleared()
        // Ends any connection and stops the AudioSwitch, if one was created, when the ViewModel is
        // discarded.
        endConnection()
        // stop runs after endConnection has deactivated the switch, ending the device callback
        // that setupLocalParticipant registered with start.
        audioSwitch?.stop()
    }

    /**
     * Single entry point for the screen. Every action except StartConnection works on what an
     * earlier connection set up and does nothing where that field is still null.
     */
    fun performAction(action: VideoVisitAction) {
        when (action) {
            is VideoVisitAction.StartConnection -> {
                videoVisit = action.videoVisit
                connectToRoom(action.accessToken)
            }
            is VideoVisitAction.EndConnection -> {
                endConnection()
            }
            is VideoVisitAction.SwitchCamera -> {
                cameraCapturer?.let { switchCamera(it) }
            }
            is VideoVisitAction.ToggleAudio -> {
                localAudioTrack?.let {
                    // Example: with the track enabled, micEnabled becomes false and the track is
                    // disabled from that same value, so the flag and the track stay in step.
                    mutableMicEnabled.value = !(it.isEnabled)
                    it.enable(mutableMicEnabled.value == true)
                }
            }
            is VideoVisitAction.ToggleVideo -> {
                localVideoTrack?.let {
                    // The new event is worked out before the flip. An enabled track gives Off; a
                    // disabled one gives On with the local participant's first published video
                    // track, or Off if there is none. The enable call below then inverts the track
                    // to match.
                    mutableLocalVideo.value =
                        when (it.isEnabled) {
                            true -> VideoVisitLocalVideoEvents.VideoTrackOff
                            false -> localParticipant?.localVideoTracks?.firstOrNull()?.localVideoTrack?.let {
                                VideoVisitLocalVideoEvents.VideoTrackOn(
                                    it
                                )
                            } ?: VideoVisitLocalVideoEvents.VideoTrackOff
                        }
                    it.enable(!it.isEnabled)
                }
            }
        }
    }

    private fun endConnection() {
        // Order is room, then audio routing, then each local track: unpublished, released, field
        // cleared. A later StartConnection therefore starts with null tracks, while
        // localParticipant, cameraCapturer and audioSwitch keep their references.
        room?.disconnect()
        // AudioSwitch puts back its saved audio state now, so the screen's own restore comes last.
        audioSwitch?.deactivate()
        localVideoTrack?.let { localParticipant?.unpublishTrack(it) }
        localVideoTrack?.release()
        localVideoTrack = null
        localAudioTrack?.let { localParticipant?.unpublishTrack(it) }
        localAudioTrack?.release()
        localAudioTrack = null
    }

    private fun connectToRoom(accessToken: String) {
        // Turns on dominant-speaker and network-quality reporting, which feed room.dominantSpeaker
        // and the quality callbacks the listeners use.
        val connectOptionsBuilder = ConnectOptions.Builder(accessToken)
            .enableDominantSpeaker(true)
            .enableNetworkQuality(true)

        // The returned Room is stored right away; the result of the connection arrives later
        // through roomListener.
        room = Video.connect(ZimmerApplication.app,connectOptionsBuilder.build(), roomListener)
    }

    private fun setupLocalParticipant(localParticipant: LocalParticipant) {
        // Stored so endConnection can unpublish the tracks and ToggleVideo can read the published
        // ones.
        this.localParticipant = localParticipant

        // The listener is set before any track is published, so the publish callbacks that drive
        // localVideo are not missed.
        localParticipant.setListener(localParticipantListener)


        // Each connection gets a new AudioSwitch. start registers the device callback, activate
        // takes over audio routing, and the default device choice runs after both so it can
        // override AudioSwitch's pick.
        audioSwitch = AudioSwitch(ZimmerApplication.app)

        audioSwitch?.start { _, newDevice ->
            mutableAudioDevice.value = newDevice
        }

        audioSwitch?.activate()
        selectDefaultAudioDevice()

        // The front camera is preferred. The back branch runs only when frontCameraId is null,
        // because the front branch's let returns a non-null Unit. If create returns null, the
        // capturer is still stored but nothing is published.
        frontCameraId?.let { cameraId ->
            val cameraCapturer = CameraCapturer(ZimmerApplication.app, cameraId)
            localVideoTrack = LocalVideoTrack.create(ZimmerApplication.app, true, cameraCapturer)?.also {
                localParticipant.publishTrack(it)
            }
            this.cameraCapturer = cameraCapturer
        } ?: backCameraId?.let { cameraId ->
            val cameraCapturer = CameraCapturer(ZimmerApplication.app, cameraId)
            localVideoTrack = LocalVideoTrack.create(ZimmerApplication.app, true, cameraCapturer)?.also {
                    localParticipant.publishTrack(it)
            }
            this.cameraCapturer = cameraCapturer
        }

        // The microphone track is created enabled; micEnabled is set true below even if create
        // returned null.
        localAudioTrack = LocalAudioTrack.create(ZimmerApplication.app, true)?.also { localAudioTrack ->
            localParticipant.publishTrack(localAudioTrack)
        }

        mutableMicEnabled.value = true
    }

    // Callers pass their own method name, taken from an anonymous object's enclosing method
    private fun log(message: String?) {
        // A null method name is logged as Unknown.
        Logger.info(message ?: "Unknown")
    }

    private fun selectDefaultAudioDevice() {
        // We use audioSwitch default implementation except when current ones are Earpiece

        audioSwitch?.selectedAudioDevice?.let { selectedDevice ->
            val availableDevices = audioSwitch?.availableAudioDevices ?: return

            // Only an Earpiece selection is changed; any other device AudioSwitch picked is kept.
            when (selectedDevice) {
                is AudioDevice.Earpiece -> {
                    // Preference is Bluetooth headset, then wired headset, then speakerphone, and
                    // the earpiece stays if none is available. Example: with the earpiece selected
                    // and both wired and Bluetooth available, Bluetooth is chosen.
                    val desiredDevice =
                        availableDevices.firstOrNull {
                            it is AudioDevice.BluetoothHeadset
                        } ?: availableDevices.firstOrNull {
                            it is AudioDevice.WiredHeadset
                        } ?: availableDevices.firstOrNull {
                            it is AudioDevice.Speakerphone
                        } ?: return

                    setAudioDevice(desiredDevice)
                }
                else -> Unit
            }
        }
    }

    val audioDevices: Pair<AudioDevice?, List<AudioDevice>> get() {
        // Reads the current selection and list straight from AudioSwitch, or returns null with an
        // empty list before any connection has created one.
        return audioSwitch?.let { it.selectedAudioDevice to it.availableAudioDevices } ?: Pair(null, emptyList())
    }

    fun setAudioDevice(audioDevice: AudioDevice) {
        // LiveData is updated first and AudioSwitch is then asked to route; the start callback may
        // report the same device again afterwards.
        mutableAudioDevice.value = audioDevice
        audioSwitch?.selectDevice(audioDevice)
    }
}
