/*
 * Robolectric tests for the jobs the app does before login: choosing a language, forcing an
 * update, showing downtime, choosing the provider country, warning about small screens and
 * onboarding. Each test launches the app from fresh preferences against the in-process backend and
 * drives it by tapping views, then checks fragments, dialogs, started intents and stored
 * preferences. After each test the provider country is cleared and the stored locale is set back
 * to US English so later tests start alike.
 */
package com.calvirio.start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager2.widget.ViewPager2
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.login.DeviceCompatibilityFragment
import com.calvirio.login.DowntimeFragment
import com.calvirio.login.LoginActivity
import com.calvirio.login.LoginFragment
import com.calvirio.login.PreambleManager
import com.calvirio.login.ProviderLocationFragment
import com.calvirio.login.ActivationWelcomeActivity
import com.calvirio.utils.EncryptedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Locale

/** The jobs before login: language, forced update, downtime, provider country, device check, onboarding. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter, so each use changes the seed of the current backend store.
     */
    private val seed get() = AppRun.backend.store().seed

    @Before
    fun freshInstall() {
        freshPreferences()
    }

    @After
    fun forgetCountryAndLanguage() {
        PreambleManager.setProviderCountryCode(null)
        EncryptedPreferences.locale = Locale.US
    }

    @Test
    fun languagePickedBeforeLoginIsStoredAndTheWelcomeScreenIsRebuiltInIt() {
        // The stored locale is set before launch, so the welcome screen opens showing French
        // (Canada) as the current language.
        EncryptedPreferences.locale = Locale.CANADA_FRENCH // picked on an earlier run
        val welcome = AppRun.launchApp()
        val select = welcome.findViewById<TextView>(R.id.welcomeLanguageSelect)
        assertEquals("français (Canada)", select.text.toString())
        tap(select)
        val change = welcome.findViewById<Button>(R.id.languageSelectButton)
        tap(change) // nothing picked yet: Change is off
        // No confirmation dialog appears while Change is disabled.
        assertNull(ShadowDialog.getLatestDialog())
        val english = welcome.findViewById<RadioGroup>(R.id.languageSelectList).getChildAt(0) as RadioButton
        assertEquals("English (United States)", english.text.toString())
        tap(english)
        tap(change)
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogYes))

        // Confirming recreates the welcome screen, so the current activity is a new instance.
        val rebuilt = AppRun.app.currentActivity!!
        assertNotSame(welcome, rebuilt)
        // The choice is saved as the language tag under key_locale in the default shared
        // preferences, and the new screen's configuration uses that locale.
        assertEquals("en-US", PreferenceManager.getDefaultSharedPreferences(AppRun.app).getString("key_locale", null))
        assertEquals(Locale.US, rebuilt.resources.configuration.locales[0])
        assertEquals("English (United States)", rebuilt.findViewById<TextView>(R.id.welcomeLanguageSelect).text.toString())
        // The language list is closed on the rebuilt screen.
        assertNull(rebuilt.findViewById<View>(R.id.languageSelectList))

        // Español rebuilds it with its buttons in Spanish; English brings them back.
        val spanish = pickLanguage(rebuilt, "español (Estados Unidos)")
        assertEquals(listOf("Iniciar sesión", "Activar cuenta"), buttons(spanish))
        assertEquals(listOf("Log in", "Activate account"), buttons(pickLanguage(spanish, "English (United States)")))
    }

    /** Picks that language on the welcome screen and confirms; returns the rebuilt welcome screen. */
    private fun pickLanguage(welcome: Activity, name: String): Activity {
        // Opens the picker, expects exactly two languages, taps the one whose label matches name
        // exactly, confirms and returns the new welcome screen.
        tap(welcome.findViewById(R.id.welcomeLanguageSelect))
        val list = welcome.findViewById<RadioGroup>(R.id.languageSelectList)
        assertEquals(2, list.childCount)
        tap((0 until list.childCount).map { list.getChildAt(it) as RadioButton }.first { it.text.toString() == name })
        tap(welcome.findViewById(R.id.languageSelectButton))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogYes))
        return AppRun.app.currentActivity!!.also { assertNotSame(welcome, it) }
    }

    /**
     * Reads the labels of the log-in and activate buttons, in that order.
     */
    private fun buttons(welcome: Activity) = listOf(R.id.btnLogIn, R.id.btnActivateAccount).map { welcome.findViewById<Button>(it).text.toString() }

    @Test
    fun aNewerAppVersionInThePreambleForcesAnUpdate() {
        // 1.0.10 is newer than the installed 1.0.0, so launch shows the update dialog.
        seed.addProperty("androidVersion", "1.0.10")
        val welcome = AppRun.launchApp()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Update required", dialog.findViewById<TextView>(R.id.txtDialogLine1).text.toString())
        // Back leaves the update dialog showing; its yes button opens the app's store page with
        // ACTION_VIEW.
        dialog.onBackPressed() // can't be dismissed
        assertTrue(dialog.isShowing)
        tap(dialog.findViewById(R.id.txtDialogYes))
        val store = shadowOf(welcome).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.calvirio", store.dataString)
    }

    @Test
    fun downtimeScreenShowsWhileThePreambleFailsAndLeavesWhenItAnswers() {
        val welcome = AppRun.launchApp()
        // Points the app at a port on localhost where nothing answers, so the preamble check
        // fails.
        PreambleManager.setPersistedHostname("https://localhost:1") // the server stops answering
        leaveAndReturn(welcome)
        // The downtime screen appears after the pause and resume, so the check runs again when the
        // activity returns.
        assertTrue(shown(welcome) is DowntimeFragment)
        assertTrue(AppRun.texts(welcome).contains("We are having a system issue. Please try again later."))
        // The log-in button under the downtime screen starts nothing.
        tap(welcome.findViewById(R.id.btnLogIn)) // covered by the downtime screen
        assertNull(shadowOf(welcome).nextStartedActivity)

        AppRun.pointAtBackend()
        // Once the backend answers again, a further resume removes the downtime fragment and
        // log-in opens LoginActivity.
        leaveAndReturn(welcome)
        assertNull(shown(welcome))
        tap(welcome.findViewById(R.id.btnLogIn))
        assertEquals(LoginActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    @Test
    fun providerCountryPickedOnTheLoginScreenSwitchesTheHost() {
        val login = openLogin()
        val providerIn = login.findViewById<TextView>(R.id.providerInText)
        assertEquals("My provider is in United States", providerIn.text.toString())
        tapWord(providerIn, "United States")
        assertTrue(shown(login) is ProviderLocationFragment)
        val rows = login.findViewById<RadioGroup>(R.id.providerLocationRadioGroup)
        val names = (0 until rows.childCount).map { (rows.getChildAt(it) as RadioButton).text.toString() }
        assertEquals(listOf("United States", "Canada", "United Kingdom"), names)
        // Continue stays disabled while the current country is still the one selected, so the
        // picker remains.
        tap(login.findViewById(R.id.providerLocationContinue)) // no other country picked: Continue is off
        assertTrue(shown(login) is ProviderLocationFragment)

        tap(rows.getChildAt(1))
        tap(login.findViewById(R.id.providerLocationContinue))
        assertTrue(shown(login) is LoginFragment)
        assertEquals("My provider is in Canada", providerIn.text.toString())
        // Canada is saved as CA, and the saved host is the test backend's host with https.
        assertEquals("CA", EncryptedPreferences.getSharedPreferences().getString("key_provider_country_code", null))
        assertEquals("https://" + AppRun.backend.host(), PreambleManager.getPersistedHostname())
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    fun aSmallScreenIsWarnedOfAtLoginAndTheUserMayGoOn() {
        val login = openLogin()
        login.findViewById<EditText>(R.id.etUsername).setText("jordan.miller")
        login.findViewById<EditText>(R.id.loginPasswordEditText).setText("Recover#2024")
        tap(login.findViewById(R.id.btnLogIn))
        AppRun.idle(8000) { shown(login) is DeviceCompatibilityFragment }
        assertTrue(shown(login) is DeviceCompatibilityFragment)
        tap(login.findViewById(R.id.deviceCompatibilityLink))
        assertEquals("https://support.vendor.example/patients/device-support/", shadowOf(login).nextStartedActivity.dataString)
        tap(login.findViewById(R.id.deviceCompatibilityButton))
        // the login goes on: to the health access screen, or home where Fit access was given earlier in this JVM
        val goneOn = { login.findViewById<View>(R.id.healthPermissionButton)?.isShown == true || shadowOf(login).peekNextStartedActivity() != null }
        AppRun.idle(8000, goneOn)
        assertTrue(goneOn())
    }

    @Test
    fun onboardingPagesSwipeSkipToTheLastAndContinueToActivation() {
        val welcome = AppRun.launchApp()
        tap(welcome.findViewById(R.id.btnActivateAccount))
        val onboard = AppRun.nextActivity(welcome)
        val pager = onboard.findViewById<ViewPager2>(R.id.onboardViewPager)
        assertTrue(AppRun.texts(onboard).contains("See your daily tasks"))
        // Swiping back on the first page leaves the pager at index 0.
        swipe(pager, forward = false) // nothing before the first page
        assertEquals(0, pager.currentItem)
        swipe(pager)
        assertEquals(1, pager.currentItem)
        // The Continue button is hidden on pages before the last.
        assertFalse(onboard.findViewById<View>(R.id.onboardContinue).isShown)
        tap(onboard.findViewById(R.id.onboardSkip))
        // Skip jumps to index 4, the last page, where Skip is hidden and the final message shows.
        assertEquals(4, pager.currentItem)
        assertTrue(AppRun.texts(onboard).contains("Let's go!"))
        assertFalse(onboard.findViewById<View>(R.id.onboardSkip).isShown)

        tap(onboard.findViewById(R.id.onboardFooterUrl))
        assertEquals(Intent.ACTION_VIEW, shadowOf(onboard).nextStartedActivity.action)
        tap(onboard.findViewById(R.id.onboardContinue))
        assertEquals(ActivationWelcomeActivity::class.java.name, shadowOf(onboard).nextStartedActivity.component!!.className)
        // Continue starts the activation welcome screen and finishes onboarding.
        assertTrue(onboard.isFinishing)
    }

    private fun openLogin(): Activity {
        val welcome = AppRun.launchApp()
        tap(welcome.findViewById(R.id.btnLogIn))
        return AppRun.nextActivity(welcome)
    }

    /**
     * Returns the fragment currently in the container, or null when none is there.
     */
    private fun shown(activity: Activity) =
        (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.mobility_frame_layout_container)

    /** The person switches to another app and back: the activity is paused and resumed. */
    private fun leaveAndReturn(activity: Activity) {
        // Pauses through the instrumentation, then resumes by calling performResume reflectively
        // with the arguments false and return.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        ReflectionHelpers.callInstanceMethod<Any>(activity, "performResume",
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "return"))
        // The condition never holds, so the wait runs for its full limit and lets the startup
        // check finish.
        AppRun.idle(3000) { false }
    }
}
