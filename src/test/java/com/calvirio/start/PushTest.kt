/*
 * Robolectric tests for push notifications: the device's push token being stored for the patient
 * after login, and a received message posting a notification whose tap runs NotificationActivity.
 * Every test starts from fresh preferences. The registration test replaces the Play services
 * availability check with one that always reports success.
 */
package com.calvirio.start

import android.app.NotificationManager
import android.os.Bundle
import com.calvirio.AppRun
import com.calvirio.login.WelcomeScreenActivity
import com.calvirio.network.patient.DeviceIdRepository
import com.calvirio.notification.NotificationActivity
import com.calvirio.notification.NotificationHandler
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
    /**
     * User 1001 is read through the store's user map on each use; !! fails the test if the user is
     * missing.
     */
    private val patient get() = AppRun.backend.store().users[1001]!!
    /**
     * The shadow of the system NotificationManager exposes every notification the app has posted.
     */
    private val notifications get() = shadowOf(AppRun.app.getSystemService(NotificationManager::class.java))

    @Before
    fun freshInstall() {
        freshPreferences()
    }

    @Test
    @Config(shadows = [PlayServicesOnPhone::class])
    fun homeRegistersTheDeviceIdForPush() {
        // Cleared first, so a matching value afterwards can only have come from this login.
        patient.fcmId = null
        AppRun.loginAsPatient()
        // The token the device holds after login must be non-null and equal to the one the backend
        // saved for the patient, which is read under the store's lock.
        val id = DeviceIdRepository.getFcmToken().value
        assertNotNull(id)
        assertEquals(id, synchronized(AppRun.backend.store()) { patient.fcmId })
    }

    @Test
    fun aPushMessageShowsANotificationWhoseTapOpensTheApp() {
        // setupService builds the messaging service, and the message is handed to it directly as a
        // bundle with a message entry.
        Robolectric.setupService(NotificationHandler::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("message", "Your care plan is ready") }))
        // single fails unless exactly one notification was posted.
        val shown = notifications.allNotifications.single()
        assertEquals("calvirio-default-channel", shown.channelId)
        // The notification text is read from the android.text extra, the key Notification uses for
        // its body text.
        assertEquals("Your care plan is ready", shown.extras.getCharSequence("android.text").toString())

        // Sending the content intent records an activity start on the application, which the test
        // then launches itself.
        shown.contentIntent.send()
        val opened = AppRun.launch(shadowOf(AppRun.app).nextStartedActivity)
        assertEquals(NotificationActivity::class.java, opened.javaClass)
        // From a fresh install, NotificationActivity forwards to the welcome screen.
        assertEquals(WelcomeScreenActivity::class.java.name, shadowOf(opened).nextStartedActivity.component!!.className)
    }
}
