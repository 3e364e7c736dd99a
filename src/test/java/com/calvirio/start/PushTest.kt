package com.calvirio.start

import android.app.NotificationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.login.WelcomeScreenActivity
import com.calvirio.network.patient.DeviceIdRepository
import com.calvirio.notification.NotificationActivity
import com.calvirio.notification.NotificationHandler
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push notifications: registering the device, a message arriving and being tapped, the settings shortcut. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val patient get() = AppRun.backend.store().users[1001]!!
    private val notifications get() = shadowOf(AppRun.app.getSystemService(NotificationManager::class.java))

    @Before
    fun freshInstall() {
        freshPreferences()
    }

    @Test
    @Config(shadows = [PlayServicesOnPhone::class])
    fun homeRegistersTheDeviceIdForPush() {
        patient.fcmId = null
        AppRun.loginAsPatient()
        val id = DeviceIdRepository.getFcmToken().value
        assertNotNull(id)
        assertEquals(id, synchronized(AppRun.backend.store()) { patient.fcmId })
    }

    @Test
    fun aPushMessageShowsANotificationWhoseTapOpensTheApp() {
        Robolectric.setupService(NotificationHandler::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("message", "Your care plan is ready") }))
        val shown = notifications.allNotifications.single()
        assertEquals("calvirio-default-channel", shown.channelId)
        assertEquals("Your care plan is ready", shown.extras.getCharSequence("android.text").toString())

        shown.contentIntent.send()
        val opened = AppRun.launch(shadowOf(AppRun.app).nextStartedActivity)
        assertEquals(NotificationActivity::class.java, opened.javaClass)
        assertEquals(WelcomeScreenActivity::class.java.name, shadowOf(opened).nextStartedActivity.component!!.className)
    }

    @Test
    fun theNoProtocolPanelOffersToTurnNotificationsOn() {
        patient.protocolId = null // and no daily check-in over the home tab
        patient.features.remove("PainTracking")
        notifications.setNotificationsEnabled(false)
        val home = AppRun.loginAsPatient()
        val panel = home.findViewById<View>(R.id.noProtocolAssigned)
        val texts = nodes(panel).associateBy { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        assertTrue(texts.keys.toString(), "Turn on notifications to hear when your care plan is ready." in texts)
        val enable = texts.getValue("Enable")
        val at = IntArray(2).also { panel.getLocationInWindow(it) }
        val box = enable.boundsInWindow
        touch(panel, box.center.x - at[0] to box.center.y - at[1], box.center.x - at[0] to box.center.y - at[1])
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("com.calvirio", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    private fun nodes(view: View): List<SemanticsNode> {
        val root = generateSequence(listOf(view)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<ViewRootForTest>().first().semanticsOwner.unmergedRootSemanticsNode
        return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }
}
