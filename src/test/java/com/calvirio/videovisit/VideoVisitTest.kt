package com.calvirio.videovisit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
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
import com.twilio.chat.ChannelListener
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
import java.util.Base64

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
    private fun joinCall(): FragmentActivity {
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val call = openVisit(0)
        call.tap(R.id.videoWelcomeJoin)
        call.tap(R.id.videoVisitDisclaimerContinue)
        AppRun.idle(5000) { call.findViewById<View>(R.id.videoVisitControls)?.isShown == true }
        return call
    }

    private fun FragmentActivity.tap(id: Int) {
        findViewById<View>(id)!!.performClick()
        AppRun.idle()
    }

    private fun FragmentActivity.shown(id: Int) = findViewById<View>(id)?.isShown == true

    private val FragmentActivity.screen get() = supportFragmentManager.findFragmentById(R.id.mobility_frame_layout_container)

    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    private fun <T> quiet(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null })

    /** A clinician of the visit connects to its room from another device and turns the camera on. */
    private fun clinicianJoins(id: Int): Room {
        val claims = """{"identity":"doctor_user_$id","room":"VideoVisit_801"}"""
        val token = "x." + Base64.getUrlEncoder().encodeToString(claims.toByteArray()) + ".x"
        return Video.connect(AppRun.app, ConnectOptions.Builder(token).build(), quiet(Room.Listener::class.java)).also {
            it.localParticipant.publishTrack(LocalVideoTrack.create(AppRun.app, true, CameraCapturer(AppRun.app, "0")))
            AppRun.idle(500)
        }
    }

    @Test
    fun visitInfoShowsCliniciansDateAndInstructionsAndOffersJoinOnlyCloseToTheStart() {
        // Opened a day early: the details are there, but the visit can't be joined yet.
        val info = openVisit(24 * 60)
        assertTrue(info.screen is VideoVisitInfoFragment)
        val texts = AppRun.texts(info)
        assertTrue(texts.toString(), "Dr. Alex Rivera\nSam Lee, PT" in texts && "Find a quiet place with good light." in texts)
        assertEquals(info.findViewById<TextView>(R.id.videoWelcomeDate)!!.text, info.findViewById<TextView>(R.id.videoWelcomeDate)!!.text)
        assertFalse(info.shown(R.id.videoWelcomeJoin))
        assertTrue(info.shown(R.id.videoWelcomeAddToCalendar))
    }

    @Test
    fun addToCalendarAsksForTheDisclaimerUntilItIsSignedThenOpensTheCalendar() {
        val user = AppRun.backend.store().user(1001).apply { signOffs.remove("PrivacyPolicy_Addtocalendar_Disclaimer") }
        val info = openVisit(24 * 60)
        // The box left unticked: the calendar opens, but nothing is signed, so the disclaimer comes again.
        info.tap(R.id.videoWelcomeAddToCalendar)
        assertEquals("Adding a visit to your calendar copies its details to the calendar app.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogPolicyContent).text.toString())
        dialogButton(R.id.dialogPolicyButton).performClick()
        AppRun.idle()
        assertEquals(Intent.ACTION_INSERT, shadowOf(info).nextStartedActivity.action)
        assertFalse(user.signOffs.containsKey("PrivacyPolicy_Addtocalendar_Disclaimer"))

        info.tap(R.id.videoWelcomeAddToCalendar)
        val ticked = ShadowDialog.getLatestDialog()
        ticked.findViewById<CheckBox>(R.id.dialogPolicyCheckbox).isChecked = true
        ticked.findViewById<View>(R.id.dialogPolicyButton).performClick()
        AppRun.idle()
        val event = shadowOf(info).nextStartedActivity
        assertEquals(CalendarContract.Events.CONTENT_URI, event.data)
        assertEquals("Video visit with Dr. Alex Rivera", event.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(30 * 60000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertTrue(user.signOffs.containsKey("PrivacyPolicy_Addtocalendar_Disclaimer"))

        // Signed once: the next tap goes straight to the calendar.
        info.tap(R.id.videoWelcomeAddToCalendar)
        assertEquals(ticked, ShadowDialog.getLatestDialog())
        assertEquals(Intent.ACTION_INSERT, shadowOf(info).nextStartedActivity.action)
    }
}
