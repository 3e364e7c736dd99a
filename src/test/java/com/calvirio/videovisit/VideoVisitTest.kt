package com.calvirio.videovisit

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.AudioManager
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.calvirio.AppRun
import com.calvirio.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.Message
import com.twilio.chat.StatusListener
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalVideoTrack
import com.twilio.video.Room
import com.twilio.video.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VideoVisitTest {
    private val seedVisit get() = AppRun.backend.store().seed.getAsJsonArray("videoVisits")[0].asJsonObject
    /** Logs in with the seeded visit starting in [minutes] and opens it from the home screen, as a person taps it. */
    private fun openVisit(minutes: Long): FragmentActivity {
        seedVisit.addProperty("startEpoch", System.currentTimeMillis() + minutes * 60000)
        val home = AppRun.loginAsPatient()
        // A visit about to start has a Join button on today's banner; later ones are listed as coming up.
        val entry = if (minutes < 10) home.findViewById(R.id.tabHomeVideoEventJoinButton)
        else home.findViewById<ViewGroup>(R.id.tabHomeVideoVisits)!!.getChildAt(0)
        entry.performClick()
        return AppRun.nextActivity(home) as FragmentActivity
    }

    /** Joins the visit about to start, with camera and microphone allowed, and waits for the call. */
    private fun joinCall(backCamera: Boolean = true): FragmentActivity {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        if (backCamera) ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val call = openVisit(0)
        call.tap(R.id.videoWelcomeJoin) { call.shown(R.id.videoVisitDisclaimerContinue) }
        call.tap(R.id.videoVisitDisclaimerContinue) { call.shown(R.id.videoVisitControls) }
        return call
    }

    /** Taps the view; waits for [done] (a request answered), or as long as a person does between taps (buttons ignore quicker ones). */
    private fun FragmentActivity.tap(id: Int, done: (() -> Boolean)? = null) {
        findViewById<View>(id)!!.performClick()
        if (done == null) AppRun.idle(600) else AppRun.idle(5000, done)
    }

    /** The dialog that [action] opens. */
    private fun dialogAfter(action: () -> Unit): Dialog {
        val before = ShadowDialog.getLatestDialog()
        action()
        AppRun.idle(5000) { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog().also { assertTrue(it !== before) }
    }

    private fun FragmentActivity.shown(id: Int) = findViewById<View>(id)?.isShown == true

    private val FragmentActivity.screen get() = supportFragmentManager.findFragmentById(R.id.mobility_frame_layout_container)

    private fun FragmentActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Answers the system's camera and microphone prompt, as the permission controller does. */
    private fun FragmentActivity.answerPermissions(camera: Boolean, mic: Boolean) {
        val prompt = shadowOf(this).nextStartedActivity
        val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), names.toList())
        if (camera) shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA)
        if (mic) shadowOf(AppRun.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val result = { granted: Boolean -> if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(this).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result(camera), result(mic))))
        AppRun.idle(200)
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun <T> quiet(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null })

    /**
     * A clinician of the visit connects to its room from another device and turns the camera on. A clinician's
     * identity is doctor_user_<clinician id>: the call reads the id after the last underscore, the chat after 12 characters.
     */
    private fun clinicianJoins(id: Int): Room {
        val claims = """{"identity":"doctor_user_$id","room":"VideoVisit_801"}"""
        val token = "x." + Base64.getUrlEncoder().encodeToString(claims.toByteArray()) + ".x"
        return Video.connect(AppRun.app, ConnectOptions.Builder(token).build(), quiet(Room.Listener::class.java)).also {
            it.localParticipant.publishTrack(LocalVideoTrack.create(AppRun.app, true, CameraCapturer(AppRun.app, "0")))
            AppRun.idle(200)
        }
    }

    private fun <T> quietCallback() = object : CallbackListener<T>() {
        override fun onSuccess(result: T) {}
    }

    /** The clinician opens the visit's chat on their device. */
    private fun clinicianChat(): Channel {
        var joined: Channel? = null
        ChatClient.create(AppRun.app, "doctor_user_601", ChatClient.Properties.Builder().createProperties(), object : CallbackListener<ChatClient>() {
            override fun onSuccess(client: ChatClient) = client.channels.channelBuilder().withUniqueName("VideoVisit_801").build(object : CallbackListener<Channel>() {
                override fun onSuccess(channel: Channel) = channel.join(object : StatusListener() {
                    override fun onSuccess() { joined = channel }
                })
            })
        })
        AppRun.idle { joined != null }
        return joined!!
    }

    /** What the clinician's side of the chat holds. */
    private fun bodies(channel: Channel): List<String> {
        var bodies: List<String>? = null
        channel.messages.getMessagesAfter(0, 100, object : CallbackListener<List<Message>>() {
            override fun onSuccess(result: List<Message>) { bodies = result.map { it.messageBody } }
        })
        AppRun.idle { bodies != null }
        return bodies!!
    }

    @Test
    fun visitInfoShowsCliniciansDateAndInstructionsAndOffersJoinOnlyCloseToTheStart() {
        // Opened a day early: the details are there, but the visit can't be joined yet.
        val info = openVisit(24 * 60)
        assertTrue(info.screen is VideoVisitInfoFragment)
        val texts = AppRun.texts(info)
        assertTrue(texts.toString(), "Dr. Alex Rivera\nSam Lee, PT" in texts && "Find a quiet place with good light." in texts)
        assertEquals(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US).format(LocalDate.now().plusDays(1)), info.text(R.id.videoWelcomeDate))
        assertFalse(info.shown(R.id.videoWelcomeJoin))
        assertTrue(info.shown(R.id.videoWelcomeAddToCalendar))
    }

    @Test
    fun addToCalendarAsksForTheDisclaimerUntilItIsSignedThenOpensTheCalendar() {
        val user = AppRun.backend.store().user(1001).apply { signOffs.remove("PrivacyPolicy_Addtocalendar_Disclaimer") }
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val info = openVisit(24 * 60)
        // The box left unticked: the calendar opens, but nothing is signed, so the disclaimer comes again.
        val unticked = dialogAfter { info.tap(R.id.videoWelcomeAddToCalendar) }
        assertEquals("Adding a visit to your calendar copies its details to the calendar app.", unticked.text(R.id.dialogPolicyContent))
        unticked.findViewById<View>(R.id.dialogPolicyButton).performClick()
        AppRun.idle(200)
        assertEquals(Intent.ACTION_INSERT, shadowOf(info).nextStartedActivity.action)
        assertFalse(user.signOffs.containsKey("PrivacyPolicy_Addtocalendar_Disclaimer"))

        val ticked = dialogAfter { info.tap(R.id.videoWelcomeAddToCalendar) }
        ticked.findViewById<CheckBox>(R.id.dialogPolicyCheckbox).isChecked = true
        ticked.findViewById<View>(R.id.dialogPolicyButton).performClick()
        AppRun.idle(5000) { shadowOf(info).peekNextStartedActivity() != null }
        val event = shadowOf(info).nextStartedActivity
        assertEquals(CalendarContract.Events.CONTENT_URI, event.data)
        assertEquals("Video visit with Dr. Alex Rivera", event.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(30 * 60000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertTrue(user.signOffs.containsKey("PrivacyPolicy_Addtocalendar_Disclaimer"))

        // Signed once: the next tap goes straight to the calendar.
        info.tap(R.id.videoWelcomeAddToCalendar) { shadowOf(info).peekNextStartedActivity() != null }
        assertEquals(ticked, ShadowDialog.getLatestDialog())
        assertEquals(Intent.ACTION_INSERT, shadowOf(info).nextStartedActivity.action)
    }

    @Test
    fun acceptingTheDisclaimerWithCameraAndMicrophoneAllowedOpensTheCallScreen() {
        val info = openVisit(0)
        // The visit screen asks for both; the camera refused for good points to the settings.
        val settings = dialogAfter { info.answerPermissions(camera = false, mic = true) }
        assertEquals(info.getString(R.string.messages_camera_permissions), settings.text(R.id.txtDialogLine1))
        settings.findViewById<View>(R.id.txtDialogNo).performClick()

        // Allowed in the settings; then Join, the disclaimer, Continue.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA)
        info.tap(R.id.videoWelcomeJoin) { "Video visits need a camera, a microphone and a good connection." in AppRun.texts(info) }
        assertTrue(info.screen is VideoVisitDisclaimerFragment)
        info.tap(R.id.videoVisitDisclaimerContinue)
        assertTrue(info.screen is VideoVisitFragment)
    }

    @Test
    fun joiningConnectsWithTheBackendsRoomTokenAndShowsTheClinicianOnceTheyArrive() {
        val call = joinCall()
        // In before the clinician: the controls and the own camera are there, and the call waits.
        assertTrue(call.shown(R.id.videoVisitControls) && call.shown(R.id.videoVisitLocal) && call.shown(R.id.videoVisitPleaseWait))
        val clinician = clinicianJoins(601)
        // The clinician's side knows the patient by the identity in the token the backend issued.
        assertEquals("patient_user_1001", clinician.remoteParticipants.single().identity)
        assertFalse(call.shown(R.id.videoVisitPleaseWait))
        assertTrue(call.shown(R.id.videoVisitRemote))
        assertEquals("Dr. Alex Rivera", call.text(R.id.videoVisitDominantSpeaker))
        clinician.disconnect()
        AppRun.idle(200)
    }

    @Test
    fun inCallControlsToggleMicAndCameraSwitchCameraPickTheAudioDeviceAndAskBeforeEnding() {
        // A phone: it has an earpiece besides the loudspeaker.
        shadowOf(AppRun.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val call = joinCall()
        val mic = call.findViewById<FloatingActionButton>(R.id.videoVisitMicrophone)!!
        call.tap(R.id.videoVisitMicrophone)
        assertEquals(call.getColor(R.color.fab_white), mic.backgroundTintList!!.defaultColor)
        call.tap(R.id.videoVisitMicrophone)
        assertEquals(call.getColor(R.color.fab_grey), mic.backgroundTintList!!.defaultColor)
        call.tap(R.id.videoVisitCamera)
        assertTrue(call.shown(R.id.videoVisitLocalOff) && !call.shown(R.id.videoVisitLocal))
        call.tap(R.id.videoVisitCamera)
        assertTrue(call.shown(R.id.videoVisitLocal) && !call.shown(R.id.videoVisitLocalOff))
        call.tap(R.id.videoVisitSwitchCamera)

        // The call starts on the loudspeaker rather than the earpiece; the person picks the earpiece.
        call.tap(R.id.videoVisitAudio)
        var picker = ShadowAlertDialog.getLatestAlertDialog()
        val devices = (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() }
        assertEquals("Speakerphone", devices[picker.listView.checkedItemPosition])
        shadowOf(picker).clickOnItem(devices.indexOf("Earpiece"))
        AppRun.idle(200)
        call.tap(R.id.videoVisitAudio)
        picker = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(devices.indexOf("Earpiece"), picker.listView.checkedItemPosition)
        picker.dismiss()

        // Ending asks first; No keeps the call going.
        val confirm = dialogAfter { call.tap(R.id.videoVisitEnd) }
        assertEquals(call.getString(R.string.endvisit_title), confirm.text(R.id.txtDialogLine1))
        confirm.findViewById<View>(R.id.txtDialogNo).performClick()
        AppRun.idle(200)
        assertTrue(call.screen is VideoVisitFragment && call.shown(R.id.videoVisitControls))
    }

    @Test
    fun chatDuringTheCallDeliversMessagesBothWaysAndBadgesUnreadOnes() {
        val call = joinCall()
        // The clinician writes while the patient is on the call screen.
        val doctor = clinicianChat()
        doctor.messages.sendMessage(Message.options().withBody("Can you hear me?"), quietCallback())
        AppRun.idle(200)
        assertTrue(call.shown(R.id.videoVisitUnreadChatGroup))
        assertEquals("1", call.text(R.id.videoVisitChatBadge))
        assertEquals("Can you hear me?", call.text(R.id.videoVisitChatPreview))

        call.tap(R.id.videoVisitChat) { "Can you hear me?" in AppRun.texts(call) }
        assertTrue(call.screen is VideoVisitChatFragment)
        val texts = AppRun.texts(call)
        assertTrue(texts.toString(), "Can you hear me?" in texts && texts.any { it.startsWith("Dr. Alex Rivera, ") })
        // Only spaces typed: the send button stays off.
        val entry = call.findViewById<EditText>(R.id.videoChatEntryEditText)!!
        entry.setText("   ")
        assertFalse(call.findViewById<View>(R.id.videoChatSend)!!.isClickable)
        entry.setText("Yes, loud and clear")
        call.tap(R.id.videoChatSend) { "Yes, loud and clear" in AppRun.texts(call) }
        assertTrue("Yes, loud and clear" in AppRun.texts(call))
        assertEquals(listOf("Can you hear me?", "Yes, loud and clear"), bodies(doctor).takeLast(2))

        // Back on the call: the messages count as read.
        call.tap(R.id.toolbarBackIcon)
        assertTrue(call.screen is VideoVisitFragment)
        assertFalse(call.shown(R.id.videoVisitUnreadChatGroup))
    }

    @Test
    fun endingTheCallShowsTheVisitCompleteAndDoneClosesIt() {
        val call = joinCall()
        val clinician = clinicianJoins(601)
        dialogAfter { call.tap(R.id.videoVisitEnd) }.findViewById<View>(R.id.txtDialogYes).performClick()
        AppRun.idle(200)
        // The room is left (the clinician sees the patient go) and the visit is complete.
        assertTrue(clinician.remoteParticipants.isEmpty())
        assertTrue(call.screen is VideoVisitCompleteFragment)
        call.tap(R.id.videoVisitCompleteDone)
        assertTrue(call.isFinishing)
        clinician.disconnect()
    }

    /** Rule: Back during the call ends it and sets the phone's speaker back as it was before the call. */
    @Test
    fun backDuringTheCallEndsItAndPutsTheSpeakerBack() {
        val audio = AppRun.app.getSystemService(AudioManager::class.java)
        audio.isSpeakerphoneOn = false
        val call = joinCall()
        assertTrue(audio.isSpeakerphoneOn)
        call.onBackPressed()
        AppRun.idle(200)
        assertFalse(call.screen is VideoVisitFragment)
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun aRefusalThatMayBeAskedAgainIsAskedOnContinueAndAPermanentOnePointsToTheSettings() {
        val info = openVisit(0)
        // The microphone refused once (Android may ask again): no pointer to the settings, and Continue asks again.
        shadowOf(info.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val before = ShadowDialog.getLatestDialog()
        info.answerPermissions(camera = true, mic = false)
        assertTrue(ShadowDialog.getLatestDialog() === before)

        info.tap(R.id.videoWelcomeJoin) { info.shown(R.id.videoVisitDisclaimerContinue) }
        info.tap(R.id.videoVisitDisclaimerContinue)
        // Refused again with "don't ask again": the microphone settings are pointed to and the call doesn't start.
        shadowOf(info.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        val settings = dialogAfter { info.answerPermissions(camera = true, mic = false) }
        assertEquals(info.getString(R.string.fit_permission_microphone_android), settings.text(R.id.txtDialogLine1))
        assertTrue(info.screen is VideoVisitDisclaimerFragment)
    }

    @Test
    fun aVisitCancelledBeforeJoiningGetsNoRoomTokenAndClosesAfterTheSystemIssueDialog() {
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val info = openVisit(0)
        val visits = AppRun.backend.store().seed.getAsJsonArray("videoVisits")
        // The care team cancels the visit while it is open on the phone: the backend has no room token for it.
        visits.remove(0)
        info.tap(R.id.videoWelcomeJoin) { info.shown(R.id.videoVisitDisclaimerContinue) }
        val sorry = dialogAfter { info.tap(R.id.videoVisitDisclaimerContinue) }
        assertEquals(info.getString(R.string.gen_error_system_issue), sorry.text(R.id.txtDialogLineFooter))
        sorry.findViewById<View>(R.id.txtDialogYes).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun theSpeakerIsNamedWithTheOtherClinicianAndWhenAllLeaveTheCallWaitsAgain() {
        // A phone with only a front camera has nothing to switch to.
        val call = joinCall(backCamera = false)
        assertFalse(call.shown(R.id.videoVisitSwitchCamera))
        val first = clinicianJoins(601)
        val second = clinicianJoins(602)
        assertEquals("Dr. Alex Rivera", call.text(R.id.videoVisitDominantSpeaker))
        assertEquals("Sam Lee, PT", call.text(R.id.videoVisitAlsoInName))
        first.disconnect()
        AppRun.idle(200)
        assertEquals("Sam Lee, PT", call.text(R.id.videoVisitDominantSpeaker))
        assertFalse(call.shown(R.id.videoVisitAlsoIn))
        second.disconnect()
        AppRun.idle(200)
        assertTrue(call.shown(R.id.videoVisitPleaseWait) && !call.shown(R.id.videoVisitRemoteGroup))
    }
}
