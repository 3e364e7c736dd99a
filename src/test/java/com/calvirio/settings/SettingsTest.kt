/*
 * Robolectric tests that drive the settings tab of the signed-in patient, user 1001, and check
 * each row's screen and its effect on the in-process backend store and on EncryptedPreferences.
 * Helpers find a settings row by its visible text and click it, follow the activity it opens, and
 * capture the dialog a click opens by comparing Robolectric's shown-dialog list before and after
 * the click. Assertions read results back from the UI, from the store (avatars, passcode, language
 * id, failed logins) and from the stored preferences. The language test changes the process-wide
 * locale and the patient's record, so it restores both in a finally block.
 */
package com.calvirio.settings

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.login.WelcomeScreenActivity
import com.calvirio.messages.CameraRun
import com.calvirio.messages.Tabs
import com.calvirio.utils.EncryptedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so every use reads the backend's current store rather than one captured when the
     * test object was built; these tests lock on it whenever they read or write store fields
     * directly.
     */
    private val store get() = AppRun.backend.store()
    /**
     * Looked up again on each use, so assertions see the patient's latest saved state after the
     * app has written it.
     */
    private val patient get() = store.user(1001)

    /**
     * Lets the app run briefly after opening the tab so the settings list has rows before any
     * helper searches it.
     */
    private fun settingsTab(): Activity = Tabs.open(R.string.settings).also { AppRun.idle(1000) }

    /** Taps the settings row with that text. */
    private fun tap(screen: Activity, text: String) {
        // Only rows currently attached as children of the RecyclerView are searched, so a row
        // scrolled off screen is not found; first throws when no row shows the text, which fails
        // the test.
        val list = screen.findViewById<RecyclerView>(R.id.settings)
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in AppRun.visibleTexts(it) }.performClick()
        AppRun.idle(500)
    }

    /** Taps a settings row that opens the settings screen, and waits for its content. */
    private fun open(home: Activity, text: String, shows: String): Activity {
        tap(home, text)
        // The wait ends once any text on the new activity contains shows, so callers pass a phrase
        // that appears only after the screen's content has loaded.
        return AppRun.nextActivity(home).also { s -> AppRun.idle(5000) { AppRun.texts(s).any { shows in it } } }
    }

    /** Does [action] and returns the dialog it opened. */
    private fun dialogAfter(action: () -> Unit): Dialog {
        // Dialogs already shown are counted first so that only dialogs opened by this action are
        // considered, even if older ones are still showing.
        val before = ShadowDialog.getShownDialogs().size
        action()
        AppRun.idle(5000) { ShadowDialog.getShownDialogs().drop(before).any { it.isShowing } }
        // Takes the newest of those dialogs that is still showing; last throws if the action
        // opened none, which fails the test.
        return ShadowDialog.getShownDialogs().drop(before).last { it.isShowing }
    }

    /**
     * The dialog must already have a window, which any showing dialog has; otherwise the !!
     * throws.
     */
    private fun texts(dialog: Dialog) = AppRun.visibleTexts(dialog.window!!.decorView)

    private fun Dialog.answer(yes: Boolean) {
        // Both answer buttons have fixed ids across these dialogs, so one helper can answer any
        // yes/no prompt.
        findViewById<View>(if (yes) R.id.txtDialogYes else R.id.txtDialogNo).performClick()
        AppRun.idle(500)
    }

    /** The policy shown: plain text, or the page the web view shows for HTML. */
    private fun policy(a: Activity): String = a.findViewById<WebView>(R.id.policyViewWebView)?.takeIf { it.isShown }
        ?.let { shadowOf(it).lastLoadDataWithBaseURL?.data.orEmpty() } ?: AppRun.texts(a).joinToString("\n")

    /**
     * nextStartedActivity removes the launch it returns from Robolectric's queue, so two calls in
     * a row read two successive launches, as the About test relies on.
     */
    private fun browsed(a: Activity): String = shadowOf(a).nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString!!
    }

    /**
     * Capturing a camera photo saves an avatar for user 1001 and swaps the add control for the
     * remove control; removing asks first and restores the empty picture.
     */
    @Test
    fun profileNameAndAvatar() {
        val home = settingsTab()
        // The patient's full name from the store must appear on the settings tab.
        assertTrue("Jordan Miller" in AppRun.texts(home))
        home.findViewById<View>(R.id.addAvatarImage).performClick()
        // Camera permission is granted before the capture screen is driven.
        CameraRun.allow(home)
        CameraRun.camera(home) { it.findViewById<View>(R.id.cameraCapture).performClick() }
        // Polled under the store's lock, matching how these tests read and write store fields the
        // app also writes.
        AppRun.idle(5000) { synchronized(store) { store.avatars.containsKey(1001) } }
        assertTrue(store.avatars.containsKey(1001))
        assertNotNull(home.findViewById<ImageView>(R.id.userProfileImage).drawable)
        // With a photo present, only the remove control shows.
        assertTrue(home.findViewById<View>(R.id.removeAvatarImage).isShown && !home.findViewById<View>(R.id.addAvatarImage).isShown)

        // Deleting asks first; cancelling keeps the photo.
        dialogAfter { home.findViewById<View>(R.id.removeAvatarImage).performClick() }.answer(yes = false)
        assertTrue(store.avatars.containsKey(1001))
        dialogAfter { home.findViewById<View>(R.id.removeAvatarImage).performClick() }.answer(yes = true)
        // The add control coming back marks the deletion as finished, so the store and image
        // checks below don't race it.
        AppRun.idle(5000) { home.findViewById<View>(R.id.addAvatarImage).isShown }
        assertFalse(store.avatars.containsKey(1001))
        assertNull(home.findViewById<ImageView>(R.id.userProfileImage).drawable)
    }

    @Test
    fun helpAndSupport() {
        val help = open(settingsTab(), "Help & Support", "For help with the app")
        assertTrue(AppRun.texts(help).toString(), "For help with the app, call support or visit the support page." in AppRun.texts(help))
        help.findViewById<View>(R.id.settingsPolicyButton).performClick()
        // peek does not consume the launch, so browsed can still take it and check its action and
        // address.
        AppRun.idle(3000) { shadowOf(help).peekNextStartedActivity() != null }
        assertEquals("https://support.example/help", browsed(help))
    }

    @Test
    fun about() {
        // Each of the two buttons on the About screen opens its own page; browsed consumes one
        // launch per click.
        val about = open(settingsTab(), "About", "This app guides you")
        assertTrue(AppRun.texts(about).toString(), "This app guides you through your recovery program." in AppRun.texts(about))
        assertNotNull(about.findViewById<ImageView>(R.id.settingsPolicyImage).drawable)
        about.findViewById<Button>(R.id.settingsPolicyButton).performClick()
        assertEquals("https://support.app-vendor.example/labeling", browsed(about))
        about.findViewById<Button>(R.id.settingsPolicyButton2).performClick()
        assertEquals("https://labeling.device-maker.example", browsed(about))
    }

    @Test
    fun legalAndPrivacy() {
        // Each pair is a row label and a phrase expected in the document that row opens, whether
        // that document is shown as plain text or as HTML in the web view.
        val legal = open(settingsTab(), "Legal & Privacy", "Safety")
        for ((row, text) in listOf("Safety" to "Stop any exercise that causes sharp pain", "Privacy" to "We use your health data",
            "License" to "You may use this app for your own care.")) {
            // The row is found by the first visible text in the list containing the label, then
            // tapped by that full text, so labels with extra wording still match.
            tap(legal, AppRun.visibleTexts(legal.findViewById(R.id.settings)).first { it.contains(row) })
            AppRun.idle(5000) { text in policy(legal) }
            assertTrue(policy(legal), text in policy(legal))
            // Back returns to the list, so the next row's document is checked on a fresh open.
            legal.onBackPressed()
            AppRun.idle(500)
        }
    }

    @Test
    fun changeLanguage() {
        // The JVM default locale is saved so the finally block can put it back.
        val locale = Locale.getDefault()
        val home = settingsTab()
        tap(home, "Change Language")
        // The picker is started for a result; Robolectric records the start without running it, so
        // the test launches that intent itself and later hands the result back to home by hand.
        val started = shadowOf(home).nextStartedActivityForResult
        val languages = AppRun.launch(started.intent)
        try {
            val list = languages.findViewById<RadioGroup>(R.id.languageSelectList)
            // Waits until both offered languages are listed before picking one.
            AppRun.idle(5000) { list.childCount == 2 }
            val confirm = languages.findViewById<Button>(R.id.languageSelectButton)
            // The language in use can't be chosen again.
            (0 until list.childCount).map { list.getChildAt(it) as RadioButton }.first { it.isChecked }.performClick()
            assertFalse(confirm.isEnabled)
            (0 until list.childCount).map { list.getChildAt(it) as RadioButton }.first { it.tag == "es-US" }.performClick()
            // Confirming opens a yes/no dialog whose text names the chosen language.
            val ask = dialogAfter { confirm.performClick() }
            assertTrue(texts(ask).toString(), texts(ask).any { "español" in it })
            ask.answer(yes = true)
            AppRun.idle(5000) { languages.isFinishing }
            // After yes, the language is saved on the patient's server record and in
            // EncryptedPreferences, and the picker finishes with result code 300.
            assertEquals(2, patient.languageId)
            assertEquals("es-US", EncryptedPreferences.locale.toLanguageTag())
            assertEquals(300, shadowOf(languages).resultCode)
            // Home gets the result and is rebuilt in Spanish.
            shadowOf(home).receiveResult(started.intent, 300, null)
            AppRun.idle(3000)
            val rebuilt = AppRun.app.currentActivity!!
            // Home is replaced by a new activity instance, which is then checked for Spanish
            // texts.
            assertNotSame(home, rebuilt)
            val texts = AppRun.texts(rebuilt)
            assertTrue(texts.toString(), texts.containsAll(listOf("días desde la cirugía", "Encuesta", "Rutina", "Educación")))
        } finally {
            // The app sets the JVM's default locale; the next test starts in the language this one started in.
            EncryptedPreferences.locale = locale
            Locale.setDefault(locale)
            // The patient's server-side language id goes back to 1 under the store's lock so later
            // tests see the starting state.
            synchronized(store) { patient.languageId = 1 }
        }
    }

    @Test
    fun changePassword() {
        val settings = open(settingsTab(), "Change Password", "")
        // Fills old, new and confirmation (the new passcode twice), presses Continue and returns
        // the dialog that press opens.
        val enter = { old: String, new: String ->
            settings.findViewById<EditText>(R.id.changePasscodeOldEditText).setText(old)
            settings.findViewById<EditText>(R.id.changePasscodeNewEditText).setText(new)
            settings.findViewById<EditText>(R.id.changePasscodeEditText).setText(new)
            dialogAfter { settings.findViewById<View>(R.id.changePasswordContinueButton).performClick() }
        }
        // The patient signs in with a passcode, so the passcode form shows. A wrong old passcode fails the login check
        // (the backend refuses it with 401, whose message this screen shows) and nothing changes.
        assertTrue(settings.findViewById<View>(R.id.changePasscodeContainer).isShown)
        val wrong = enter("1111", "1357")
        assertTrue(texts(wrong).toString(), "The username or password is incorrect." in texts(wrong))
        wrong.answer(yes = true)
        // The stored passcode and the open screen both stay as they were after the refused
        // attempt.
        assertEquals("4826", patient.passcode)
        assertFalse(settings.isFinishing)

        val done = enter("4826", "1357")
        // Compared against the app's own string resources, so the check follows whatever those
        // resources say.
        assertTrue(texts(done).toString(), texts(done).containsAll(listOf(settings.getString(R.string.success), settings.getString(R.string.password_changed))))
        // Success comes only once the app has signed in again with the new passcode.
        assertEquals("1357", patient.passcode)
        // Dismissing the success dialog closes the change-password screen.
        done.findViewById<View>(R.id.dialogYesButton).performClick()
        AppRun.idle(500)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun biometricSwitch() {
        val home = settingsTab()
        val list = home.findViewById<RecyclerView>(R.id.settings)
        // Finds the row as tap does but clicks its switch directly; the switch starts off, and
        // clicking it alone sets the stored biometric flag.
        val switch = (0 until list.childCount).map { list.getChildAt(it) }.first { "Biometric login" in AppRun.visibleTexts(it) }
            .findViewById<CompoundButton>(R.id.settingItemSwitch)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(EncryptedPreferences.biometricEnabled)
    }

    @Test
    fun logOut() {
        val home = settingsTab()
        // "No" keeps the session.
        dialogAfter { tap(home, "Log Out") }.answer(yes = false)
        assertFalse(home.isFinishing)
        dialogAfter { tap(home, "Log Out") }.answer(yes = true)
        AppRun.idle(5000) { home.isFinishing }
        assertTrue(home.isFinishing)
        // Yes finishes home and starts the welcome screen.
        assertEquals(WelcomeScreenActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The session entry is removed from the stored preferences, while the username stays so it
        // can be offered at the next login.
        assertFalse(EncryptedPreferences.sharedPreferences.contains("key_session"))
        assertEquals("jordan.miller", EncryptedPreferences.sharedPreferences.getString(EncryptedPreferences.KEY_USERNAME, null))
    }

    @Test
    fun theAvatarShowsFromTheServer() {
        // The avatar is put on the server before the tab opens, so the only way the screen can
        // show it is by loading it from the backend.
        synchronized(store) { store.avatars[1001] = store.files["heel-slides.png"]!!.bytes() }
        val home = settingsTab()
        // The remove control appearing marks the loaded avatar as applied.
        AppRun.idle(5000) { home.findViewById<View>(R.id.removeAvatarImage).isShown }
        assertNotNull(home.findViewById<ImageView>(R.id.userProfileImage).drawable)
        assertTrue(home.findViewById<View>(R.id.removeAvatarImage).isShown && !home.findViewById<View>(R.id.addAvatarImage).isShown)
    }

    @Test
    fun passcodeRulesAreCheckedBeforeAnyLogin() {
        val settings = open(settingsTab(), "Change Password", "")
        // The patient's failed-login count is recorded, so an unchanged count at the end proves no
        // login was attempted.
        val failed = patient.failedLogins
        // Each attempt shows its first broken rule only: old not 4 digits, new not 4 digits, confirmation differs.
        for ((entries, error) in listOf(listOf("48", "1357", "1357") to R.id.changePasscodeOldErrorLayout,
            listOf("4826", "13", "13") to R.id.changePasscodeNewErrorLayout, listOf("4826", "1357", "1358") to R.id.changePasscodeConfirmErrorLayout)) {
            // zip pairs each field id with its entry in order: old, new, confirmation.
            listOf(R.id.changePasscodeOldEditText, R.id.changePasscodeNewEditText, R.id.changePasscodeEditText).zip(entries)
                .forEach { (id, text) -> settings.findViewById<EditText>(id).setText(text) }
            settings.findViewById<View>(R.id.changePasswordContinueButton).performClick()
            AppRun.idle(300)
            // Collects the error layouts that are visible. Example: with entries 48, 1357, 1357
            // only the old passcode is wrong (two digits), so the expected list is just the
            // old-passcode error.
            val shown = listOf(R.id.changePasscodeOldErrorLayout, R.id.changePasscodeNewErrorLayout, R.id.changePasscodeConfirmErrorLayout)
                .filter { settings.findViewById<View>(it).isShown }
            assertEquals(entries.toString(), listOf(error), shown)
        }
        // None of the three rule failures reaches the backend: the passcode and the failed-login
        // count stay unchanged.
        assertEquals("4826", patient.passcode)
        assertEquals(failed, patient.failedLogins)
    }
}
