/*
 * Checks where the login screen sends each failed or special login: dialogs for empty, wrong or
 * blocked logins, and activation or password screens by the account's state. Each test starts from
 * LoginSteps.freshDevice, and account changes go through withUser with a change and a restore
 * lambda, so the shared seeded users are put back after each block. Outcomes are read either as
 * the class of the next started activity or as the texts of the dialog shown. The last test
 * launches LoginActivity with a load type and stored preferences, as the forgot flows do, to check
 * the result dialog.
 */
package com.calvirio.login

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.view.View
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.backend.Store
import com.calvirio.login.LoginSteps.closeDialog
import com.calvirio.login.LoginSteps.dialogTexts
import com.calvirio.login.LoginSteps.jordan
import com.calvirio.login.LoginSteps.logIn
import com.calvirio.login.LoginSteps.openLogin
import com.calvirio.login.LoginSteps.store
import com.calvirio.login.LoginSteps.waitForDialog
import com.calvirio.login.LoginSteps.withUser
import com.calvirio.utils.EncryptedPreferences
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class LoginErrorsTest {
    private val app get() = AppRun.app

    /**
     * Runs before every test, so each one begins with no stored login state.
     */
    @Before
    fun fresh() = LoginSteps.freshDevice()

    private fun started(login: Activity): String? {
        // Waits up to 8000 ms for a start, then consumes that intent; null when nothing started.
        AppRun.idle(8000) { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity?.component?.className
    }

    /** LoginActivity as the forgot flows start it, with the stored preferences set first. */
    private fun loginWith(loadType: String, prefs: (SharedPreferences.Editor) -> Unit = {}): Activity {
        AppRun.pointAtBackend()
        // commit writes synchronously, so the preferences are stored before the activity launches
        // and reads them.
        EncryptedPreferences.getSharedPreferences().edit().also(prefs).commit()
        return AppRun.launch(Intent(app, LoginActivity::class.java).putExtra(LoginFragment.LOAD_TYPE, loadType))
    }

    @Test
    fun loginErrorsAreRoutedToTheirScreens() {
        var login = openLogin()
        // An empty username is caught by the app's own empty-field message.
        logIn(login, "", "Recover#2024")
        assertTrue(waitForDialog(login).contains(app.getString(R.string.login_error_empty)))
        closeDialog(login)

        // A wrong password shows the server's message.
        logIn(login, "jordan.miller", "Recover#2025")
        val wrong = waitForDialog(login)
        assertTrue(wrong.toString(), wrong.any { it.startsWith("The username or password is incorrect.") })
        closeDialog(login)

        // A patient who set a username and password but did not finish activation goes back to activation.
        val casey = store.user(1002)
        withUser(casey, { username = "casey.nguyen"; password = "Casey#2024" }, { username = null; password = null }) {
            logIn(login, "casey.nguyen", "Casey#2024")
            assertEquals(ActivationWelcomeActivity::class.java.name, started(login))
        }

        // A new login screen for each case, since the previous one has already routed away.
        login = openLogin()
        withUser(jordan, { passwordStatus = "Password change required" }, { passwordStatus = "Valid" }) {
            logIn(login, "jordan.miller", "Recover#2024")
            assertEquals(ChangePasswordActivity::class.java.name, started(login))
        }

        // A password status the app has no screen for ends in the system-issue dialog, not in a wait without end.
        login = openLogin()
        // Restoring Valid afterwards keeps the shared user usable by later tests.
        withUser(jordan, { passwordStatus = "Password expired" }, { passwordStatus = "Valid" }) {
            logIn(login, "jordan.miller", "Recover#2024")
            assertTrue(waitForDialog(login).contains(app.getString(R.string.gen_error_system_issue)))
        }
    }

    @Test
    fun clinicalStudyAndNonPatientAccountsAreBlocked() {
        // Each pair is a change and its restore, both with the user as receiver, as withUser takes
        // them.
        val blocks = listOf<Pair<Store.User.() -> Unit, Store.User.() -> Unit>>(
            Pair({ clinicalStudy = true }, { clinicalStudy = false }),
            Pair({ userType = "Clinician" }, { userType = "Patient" }),
        )
        for ((change, restore) in blocks) {
            // @Before runs once per test, so the loop resets the device itself before each account
            // kind.
            LoginSteps.freshDevice()
            val login = openLogin()
            withUser(jordan, change, restore) {
                logIn(login, "jordan.miller", "Recover#2024")
                assertTrue(waitForDialog(login).contains(app.getString(R.string.login_login_error_clinical_android)))
                // Peeked, not consumed: a blocked login must start no screen at all.
                assertNull(shadowOf(login).peekNextStartedActivity())
            }
        }
    }

    @Test
    fun resultDialogsFollowTheStoredSettings() {
        // A passcode account is told to use its passcode, and the passcode field is shown.
        var login = loginWith(LoginFragment.LOAD_TYPE_CHANGE_PASSWORD) { it.putBoolean("key_use_passcode", true) }
        assertTrue(dialogTexts(login).contains(app.getString(R.string.activate_login_with_passcode)))
        assertTrue(login.findViewById<View>(R.id.loginPasscodeEditLayout).isShown)

        // Without a stored username, or with an unknown type, the system-issue dialog shows.
        for (type in listOf(LoginFragment.LOAD_TYPE_CHANGE_USERNAME, "UNKNOWN")) {
            // A fresh device for each type, so no username from an earlier case is stored.
            LoginSteps.freshDevice()
            login = loginWith(type)
            assertTrue(type, dialogTexts(login).contains(app.getString(R.string.gen_error_system_issue)))
        }

        // With biometric login on, the prompt waits for the dialog's OK instead of opening over it.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        login = loginWith(LoginFragment.LOAD_TYPE_CHANGE_PASSWORD) {
            it.putString("key_username", "jordan.miller").putString("key_password", "Recover#2024").putBoolean("key_biometric", true)
        }
        // While the result dialog shows, no biometric prompt exists yet; closing the dialog is
        // what brings it up.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        closeDialog(login)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
