/*
 * Robolectric tests for the rules the startup flow depends on: which backend version strings force
 * an update, which screen sizes pass the device check, keeping the provider country when its
 * picker is left with back, and what a notification tap does while the app is open. Each test
 * starts from fresh preferences, and the stored provider country is cleared afterwards.
 */
package com.calvirio.start

import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.login.DeviceCompatibilityFragment
import com.calvirio.login.PreambleManager
import com.calvirio.login.PreambleState
import com.calvirio.notification.NotificationActivity
import com.calvirio.notification.NotificationHandler
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the start jobs rest on: version check, screen check, leaving the country picker, tapping a notification. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    @Before
    fun freshInstall() {
        freshPreferences()
    }

    @After
    fun forgetCountry() = PreambleManager.setProviderCountryCode(null)

    @Test
    fun onlyAStrictlyNewerPreambleVersionForcesAnUpdate() {
        // seed is the preamble data the backend returns; each case rewrites its androidVersion
        // before checking again.
        val seed = AppRun.backend.store().seed
        AppRun.pointAtBackend()
        // the installed app is 1.0.0
        val expected = mapOf("1.0" to PreambleState.Success, "1.0.0.1" to PreambleState.ForceUpdate,
            "0.10.0" to PreambleState.Success, "1.0.10" to PreambleState.ForceUpdate, "1.0.0-rc" to PreambleState.Success)
        // Each version gets its own checkPreamble run, observed until it leaves Loading, so every
        // value is mapped to its final state.
        val got = expected.keys.associateWith { version ->
            seed.addProperty("androidVersion", version)
            var state: PreambleState? = null
            PreambleManager.checkPreamble().observeForever { state = it }
            AppRun.idle(5000) { state != null && state != PreambleState.Loading }
            state
        }
        // Against the installed 1.0.0, the expected states show a numeric, part-by-part
        // comparison: 1.0.10 is newer (10 > 0 in the third part), 0.10.0 is older (0 < 1 in the
        // first), 1.0 counts as equal, and an extra part of 1 is newer.
        assertEquals(expected, got)
    }

    @Test
    fun screensFrom720x1280PortraitPass() {
        // Both width at least 720 and height at least 1280 are needed: 1280 by 720 fails because
        // its height is only 720.
        fun passes(w: Int, h: Int) = DeviceCompatibilityFragment.isDeviceCompatible(DisplayMetrics().apply { widthPixels = w; heightPixels = h })
        assertEquals(listOf(true, true, false, false, false),
            listOf(passes(720, 1280), passes(1440, 2560), passes(719, 1280), passes(720, 1279), passes(1280, 720)))
    }

    @Test
    fun leavingTheCountryPickerByBackKeepsTheCountry() {
        val welcome = AppRun.launchApp()
        tap(welcome.findViewById(R.id.btnLogIn))
        val login = AppRun.nextActivity(welcome)
        val providerIn = login.findViewById<TextView>(R.id.providerInText)
        // Tapping the country word opens the picker, whose first row, the current country, is
        // already checked.
        tapWord(providerIn, "United States")
        val rows = login.findViewById<RadioGroup>(R.id.providerLocationRadioGroup)
        assertTrue((rows.getChildAt(0) as RadioButton).isChecked)
        // Another row is picked but not confirmed; leaving with back keeps both the displayed
        // country and the stored code.
        tap(rows.getChildAt(2))
        login.onBackPressed()
        AppRun.idle()
        assertEquals("My provider is in United States", providerIn.text.toString())
        assertEquals("US", PreambleManager.getProviderCountryCode())
    }

    @Test
    fun aNotificationTappedWhileTheAppIsOpenLeavesTheOpenScreen() {
        val welcome = AppRun.launchApp()
        Robolectric.setupService(NotificationHandler::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("message", "A new message") }))
        // The notification is tapped while the welcome screen is in front.
        shadowOf(AppRun.app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single().contentIntent.send()
        val opened = AppRun.launch(shadowOf(AppRun.app).nextStartedActivity)
        assertEquals(NotificationActivity::class.java, opened.javaClass)
        // NotificationActivity finishes without starting anything, so the welcome screen stays the
        // current activity.
        assertTrue(opened.isFinishing)
        assertNull(shadowOf(opened).nextStartedActivity)
        assertEquals(welcome, AppRun.app.currentActivity)
    }
}
