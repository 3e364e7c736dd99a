/*
 * Exercises the forgotten username, forgotten password and required password change flows for
 * seeded user 1001 against the per-test backend, with the screen helpers from ActivationTest. Each
 * test reaches its screen from the welcome screen, reads one-time codes back from the backend
 * store, and checks both the dialogs shown and the user record the backend keeps.
 */
package com.calvirio.activation

import android.Manifest
import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.home.HomeActivity
import com.calvirio.login.ChangePasswordActivity
import com.calvirio.login.LoginActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Forgotten username or password and the forced password change, for the seeded patient jordan.miller. */
@RunWith(RobolectricTestRunner::class)
class ForgotTest {
    private val store get() = AppRun.backend.store()
    /**
     * Read under the store's lock on each use, from this test's backend.
     */
    private val jordan get() = synchronized(store) { store.user(1001) }
    /**
     * Removed from user 1001's record in the tests that set a password and log in with it.
     */
    private val passcodeFeature = "SimplePatientPasscode"

    @Before
    fun allowActivityRecognition() = shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

    private fun loginScreen(): Activity {
        val welcome = AppRun.launchApp()
        welcome.click(R.id.btnLogIn)
        return AppRun.nextActivity(welcome)
    }

    /** Taps the word in "Forgot username or password?" and returns the screen it opens. */
    private fun forgot(word: String): Activity {
        val login = loginScreen()
        val link = login.findViewById<TextView>(R.id.forgotUsernamePassword)
        // Finds where the word sits in the link text; the one clickable span covering its first
        // character is tapped, and single fails if there is none or more.
        val at = link.text.indexOf(word)
        (link.text as Spanned).getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(link)
        return AppRun.nextActivity(login)
    }

    private fun logIn(login: Activity, password: String) {
        login.type(R.id.etUsername, "jordan.miller")
        login.type(R.id.loginPasswordEditText, password)
        login.click(R.id.btnLogIn)
    }

    private fun continueTo(a: Activity, id: Int) {
        a.click(R.id.btnContinue)
        await(a, id)
    }

    private fun newPassword(a: Activity, password: String, confirm: String) {
        a.type(R.id.setPasswordEditText, password)
        a.type(R.id.setPasswordConfirmEditText, confirm)
        a.click(R.id.btnContinue)
        AppRun.idle(500)
    }

    @Test
    fun forgottenUsernameIsFetchedAndShownOnTheLoginScreen() {
        val forgot = forgot(str(R.string.login_username_lowercased))
        // The birth date is picked first; pickBirthDate waits a second before opening the picker.
        pickBirthDate(forgot, 1961, 4, 14)
        forgot.type(R.id.phoneNumberInput, "2015550187")
        // This number and birth date match no patient, so the not-found dialog appears.
        forgot.click(R.id.btnContinue)
        AppRun.idle(5000) { dialogTexts().isNotEmpty() }
        assertTrue(dialogTexts().contains("We could not find a patient with this phone number and date of birth."))
        tapInDialog(str(R.string.gen_okay))

        forgot.type(R.id.phoneNumberInput, "2015550123")
        continueTo(forgot, R.id.otpInput)
        // For the username lookup the code is kept under the phone number in +1 form.
        val first = store.activationCode("+12015550123")
        // Resend returns to the form with the date field, and Continue must be tapped again for a
        // fresh code.
        forgot.click(R.id.resend)
        await(forgot, R.id.dateOfBirthInput)
        continueTo(forgot, R.id.otpInput)
        assertNotEquals(first, store.activationCode("+12015550123"))
        forgot.type(R.id.otpInput, store.activationCode("+12015550123"))
        forgot.click(R.id.btnContinue)
        val login = started(forgot)
        assertEquals(LoginActivity::class.java, login.javaClass)
        AppRun.idle(1000)
        // nextStartedActivity pops, so a second login screen started would show here.
        assertNull("one login screen only", shadowOf(forgot).nextStartedActivity)
        // The login screen opens with a success dialog naming the username.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf(str(R.string.success), "jordan.miller")))
    }

    @Test
    fun forgottenPasswordIsReplacedAndTheNewOneLogsIn() {
        jordan.features.remove(passcodeFeature)
        val forgot = forgot(str(R.string.password_lowercased))
        forgot.type(R.id.usernameInput, "jordan.miller")
        forgot.type(R.id.phoneNumberInput, "2015550123")
        continueTo(forgot, R.id.otpInput)
        // For a password reset the code is kept under the username.
        forgot.type(R.id.otpInput, store.activationCode("jordan.miller"))
        continueTo(forgot, R.id.setPasswordEditText)
        // The confirmation swaps two digits: the confirm layout shows the mismatch error and the
        // backend keeps the old password.
        newPassword(forgot, "Stronger#2025", "Stronger#2052")
        assertEquals(str(R.string.password_auth_passwords_do_not_match),
            forgot.findViewById<TextInputLayout>(R.id.setPasswordConfirmEditLayout).error)
        assertEquals("Recover#2024", jordan.password)

        newPassword(forgot, "Stronger#2025", "Stronger#2025")
        val login = started(forgot)
        // The login screen it opens tells the person to log in with the new password.
        assertTrue(dialogTexts().contains(str(R.string.activate_login_with_password)))
        assertEquals("Stronger#2025", jordan.password)
        tapInDialog(str(R.string.gen_okay))
        logIn(login, "Stronger#2025")
        home(login)
    }

    @Test
    fun requiredPasswordChangeAtLoginCannotBeSkippedAndContinuesHome() {
        jordan.features.remove(passcodeFeature)
        // With this status, login opens the change screen instead of home.
        jordan.passwordStatus = "Password change required"
        val login = loginScreen()
        logIn(login, "Recover#2024")
        val change = started(login)
        assertEquals(ChangePasswordActivity::class.java, change.javaClass)
        // Back does not close the screen, so the change cannot be skipped.
        change.onBackPressed()
        assertFalse(change.isFinishing)

        newPassword(change, "Stronger#2025", "Stronger#2052")
        assertTrue(AppRun.texts(change).contains(str(R.string.password_auth_passwords_do_not_match)))
        newPassword(change, "Stronger#2025", "Stronger#2025")
        assertEquals(HomeActivity::class.java, started(change).javaClass)
        // A successful change stores the new password and sets the status to Valid.
        assertEquals("Stronger#2025" to "Valid", jordan.password to jordan.passwordStatus)
    }
}
