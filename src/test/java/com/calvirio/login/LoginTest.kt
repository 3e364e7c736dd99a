/*
 * Drives the login flow with Robolectric. LoginSteps opens the login screen from the welcome
 * screen, types, taps and reads dialogs, while AppRun supplies the app, its in-process backend and
 * looper idling. Before every test the encrypted preferences are cleared and activity recognition
 * is granted, so no remembered username, session or biometric setting carries over. The tests
 * cover password, passcode and biometric login, identity confirmation with a one-time code, the
 * inactivity timeout and the help dialog. Each result is checked on screen and also in the
 * backend's store or the stored session claims.
 */
package com.calvirio.login

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.home.HomeActivity
import com.calvirio.login.LoginSteps.closeDialog
import com.calvirio.login.LoginSteps.dialogTexts
import com.calvirio.login.LoginSteps.jordan
import com.calvirio.login.LoginSteps.logIn
import com.calvirio.login.LoginSteps.nextScreen
import com.calvirio.login.LoginSteps.openLogin
import com.calvirio.login.LoginSteps.waitForDialog
import com.calvirio.login.LoginSteps.withUser
import com.calvirio.utils.EncryptedPreferences
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = AppRun.app

    /**
     * Without this, preferences written by an earlier test in the same JVM would change which
     * login fields show and what the screen pre-fills.
     */
    @Before
    fun fresh() = LoginSteps.freshDevice()

    @Test
    fun passwordLoginOpensHomeWithASession() {
        val login = openLogin()
        logIn(login, "jordan.miller", "Recover#2024")
        // nextScreen returns null when no activity starts in time, so the !! turns a failed login
        // into an immediate failure here instead of a confusing class mismatch.
        val home = nextScreen(login)!!
        assertEquals(HomeActivity::class.java, home.javaClass)
        // The session the backend issued is stored, and Home loads the patient with it (surgery 10 days ago).
        assertEquals(1001, EncryptedPreferences.getJwtClaims().userId)
        // The label is built from the same plurals resource with quantity 10, so the test does not
        // depend on the resource's wording.
        val sinceSurgery = app.resources.getQuantityString(R.plurals.days_since_surgery_pluralization, 10)
        // Home loads the patient in the background, so the test idles for up to 5 seconds until
        // the label appears before reading the texts.
        AppRun.idle(5000) { sinceSurgery in AppRun.texts(home) }
        val texts = AppRun.texts(home)
        // The day count is its own text just before the label. With the label at index i, the
        // number is read at i - 1, and getOrNull gives null instead of throwing when the label is
        // first or missing (index 0 or -1 gives -1 or -2).
        assertEquals(texts.toString(), "10", texts.getOrNull(texts.indexOf(sinceSurgery) - 1))
    }

    @Test
    fun passcodeLoginAfterAFirstPasswordLogin() {
        // A first full login leaves the username remembered, so this login screen reflects the
        // account instead of a fresh device.
        AppRun.loginAsPatient()
        val login = openLogin()
        // The account uses a passcode, so the screen now asks for it, under the remembered username.
        assertTrue(login.findViewById<View>(R.id.loginPasscodeEditLayout).isShown)
        assertFalse(login.findViewById<View>(R.id.loginPasswordEditLayout).isShown)
        assertEquals("jordan.miller", login.findViewById<EditText>(R.id.etUsername).text.toString())
        // An empty secret must not log in; it brings up the empty-field error dialog, which is
        // awaited for up to 8 seconds.
        logIn(login, "jordan.miller", "")
        assertTrue(waitForDialog(login).contains(app.getString(R.string.login_error_empty)))
        // The dialog is closed before the second attempt, so the next taps reach the login screen
        // and not the dialog.
        closeDialog(login)

        logIn(login, "jordan.miller", "4826")
        assertEquals(HomeActivity::class.java, nextScreen(login)?.javaClass)
    }

    @Test
    fun biometricLoginWithTheStoredCredentials() {
        val biometrics = app.getSystemService(BiometricManager::class.java)
        // Biometrics are reported as available before logging in, so the app sees a capable device
        // from the start of the session.
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(true)
        val home = AppRun.loginAsPatient()
        // Settings tab → Biometric login switch.
        val tabs = home.findViewById<TabLayout>(R.id.tabsBottomNavigation)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }
            .first { it.contentDescription == app.getString(R.string.settings) }.select()
        // The settings content appears only after the tab change settles, so the test waits for
        // the switch before tapping it.
        AppRun.idle(3000) { home.findViewById<View>(R.id.settingItemSwitch)?.isShown == true }
        home.findViewById<SwitchCompat>(R.id.settingItemSwitch).performClick()
        // Turning the switch on is kept in the encrypted preferences, which the next login screen
        // reads to decide on the fingerprint prompt.
        assertTrue(EncryptedPreferences.biometricEnabled)

        // Next time the login screen opens, it asks for the fingerprint at once.
        val login = openLogin()
        assertTrue(app.getString(R.string.login_bio_biometric_login) in AppRun.texts(login))
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        // A failed fingerprint must not log in: after idling, nothing has been started from the
        // login screen.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        AppRun.idle(500)
        assertNull(shadowOf(login).peekNextStartedActivity())
        // Only a successful authentication leads on to Home.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(HomeActivity::class.java, nextScreen(login)?.javaClass)
    }

    @Test
    fun confirmIdentityOnAnUnrecognisedDevice() = withUser(jordan, { trustedDevice = false }, { trustedDevice = true }) {
        val login = openLogin()
        logIn(login, "jordan.miller", "Recover#2024")
        // On an untrusted device a correct password leads to the one-time code field, not to Home.
        AppRun.idle(8000) { login.findViewById<View>(R.id.otpInput)?.isShown == true }
        val texts = AppRun.texts(login)
        assertTrue(texts.toString(), app.getString(R.string.activate_confirm_identity_unrecognized) in texts)
        assertTrue(texts.toString(), texts.any { "(201) 555-0123" in it })

        val sent = AppRun.backend.lastActivationCode()
        // The wrong code replaces the first digit with the next one modulo 10: a code starting
        // with 7 gets 8 there and one starting with 9 gets 0, so it always differs from the sent
        // code.
        val wrong = ((sent[0] - '0' + 1) % 10).toString() + sent.substring(1)
        login.findViewById<EditText>(R.id.otpInput).setText(wrong)
        login.findViewById<View>(R.id.btnContinue).performClick()
        AppRun.idle(5000) { login.findViewById<View>(R.id.confirmIdentityErrorText).isShown }
        assertTrue(AppRun.texts(login).toString(), "The code is not correct." in AppRun.texts(login))

        // Send code again: only the new code's request is validated.
        login.findViewById<View>(R.id.resend).performClick()
        // Resend makes the backend issue a new code. Waiting until lastActivationCode changes
        // makes sure the code typed next is the new one.
        AppRun.idle(5000) { AppRun.backend.lastActivationCode() != sent }
        AppRun.idle(1000) // typing takes a moment; Continue ignores a second tap within half a second
        login.findViewById<EditText>(R.id.otpInput).setText(AppRun.backend.lastActivationCode())
        login.findViewById<View>(R.id.btnContinue).performClick()
        assertEquals(HomeActivity::class.java, nextScreen(login)?.javaClass)
        // The flag is read under the store's lock, as withUser writes it; a confirmed code leaves
        // the device trusted in the backend.
        assertTrue(synchronized(LoginSteps.store) { jordan.trustedDevice })
    }

    @Test
    fun inactivityOutsideLoginReturnsToLoginWithTheTimeoutDialog() {
        // The main looper is driven in virtual time, so idleFor moves 16 minutes ahead at once and
        // runs everything due in that span.
        val main = shadowOf(Looper.getMainLooper())
        val login = openLogin()
        main.idleFor(Duration.ofMinutes(16))
        assertNull("the login screen has no timeout", shadowOf(login).peekNextStartedActivity())

        // Home, unlike the login screen, starts the login activity once the 16 minutes pass
        // without input.
        val home = AppRun.loginAsPatient()
        main.idleFor(Duration.ofMinutes(16))
        val intent = shadowOf(home).peekNextStartedActivity()
        assertEquals(LoginActivity::class.java.name, intent?.component?.className)
        val again = AppRun.nextActivity(home)
        // The timeout dialog is already up when the new login screen starts, so its texts are read
        // without waiting.
        assertTrue(dialogTexts(again).contains(app.getString(R.string.gen_error_timeout)))
    }

    @Test
    fun helpIconShowsLoginHelp() {
        val login = openLogin()
        login.findViewById<View>(R.id.toolbarHelpIcon).performClick()
        // The help dialog shows as part of the tap, so its texts are read without idling.
        val texts = dialogTexts(login)
        assertTrue(texts.toString(), app.getString(R.string.log_in_help) in texts)
        // The support-site text is matched as a substring because it sits inside a longer line.
        assertTrue(texts.toString(), texts.any { app.getString(R.string.settings_support_visit_site_android) in it })
    }
}
