/*
 * Drives the account activation screens end to end under Robolectric against the per-test backend
 * replacement, and checks both what the screens show and what the backend's store recorded. The
 * top-level helpers, shared with ForgotTest, tap and type, and poll the main looper until a view,
 * dialog or started activity appears, failing with the screen's texts. activationForm walks from
 * the welcome screen to the phone and birth date form, and sendCode and enterCode submit it with
 * the one-time code read back from the store. wizardAt then passes the steps list's pages in order
 * up to the page a test starts at.
 */
package com.calvirio.activation

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.camera.CustomCameraActivity
import com.calvirio.home.HomeActivity
import com.calvirio.utils.EncryptedPreferences
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// What a person does on the screens, shared with ForgotTest.
internal fun str(id: Int) = AppRun.app.getString(id)
/**
 * A missing id fails here with a NullPointerException, since findViewById returns null and
 * performClick is then called on it.
 */
internal fun Activity.click(id: Int) = findViewById<View>(id).performClick()
/**
 * setText replaces the whole field at once, so text watchers see a single change; the hint colour
 * checks below read the state it leaves.
 */
internal fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
/**
 * Null-safe: an id absent from the layout counts as not shown, as does a view hidden by its own or
 * any ancestor's visibility.
 */
internal fun Activity.shows(id: Int) = findViewById<View>(id)?.isShown == true
/**
 * Polls up to 8 s for the view, then asserts; the failure message carries the screen's texts, any
 * open dialog's texts and the queued next activity, so a stalled flow shows where it went instead.
 */
internal fun await(a: Activity, id: Int) { AppRun.idle(8000) { a.shows(id) }; assertTrue("${AppRun.texts(a)} ${dialogTexts()} ${shadowOf(a).peekNextStartedActivity()}", a.shows(id)) }
internal fun started(a: Activity): Activity {
    // Peeking leaves the intent queued, so AppRun.nextActivity below can pop and launch it.
    AppRun.idle(8000) { shadowOf(a).peekNextStartedActivity() != null }
    assertNotNull("${AppRun.texts(a)} ${dialogTexts()}", shadowOf(a).peekNextStartedActivity())
    return AppRun.nextActivity(a)
}
/** Home, after the health access screen when the app asks (it asks once; the answer outlives a test). */
internal fun home(a: Activity) {
    // Either outcome ends the wait: the health screen when access is not yet granted, or an
    // already started next screen when it is.
    AppRun.idle(8000) { a.shows(R.id.healthPermissionButton) || shadowOf(a).peekNextStartedActivity() != null }
    // Tapped only when shown, because an answer given in an earlier test makes the app skip the
    // screen.
    if (a.shows(R.id.healthPermissionButton)) a.click(R.id.healthPermissionButton)
    assertEquals(HomeActivity::class.java, started(a).javaClass)
}
/**
 * Only the latest dialog, and only while it shows, else an empty list; callers test isNotEmpty to
 * learn that a dialog opened, and read index 0 and 1 as its title and message.
 */
internal fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { AppRun.visibleTexts(it.window!!.decorView) }.orEmpty()

/** Taps the shown view with this text in the open dialog. */
internal fun tapInDialog(text: String) {
    // Flattens the view tree depth first, each parent before its children.
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    // Buttons are TextViews too, so dialog buttons are found by their label; first throws when no
    // shown view has exactly this text, which fails the test.
    all(ShadowDialog.getLatestDialog().window!!.decorView).first { it.isShown && (it as? TextView)?.text?.toString() == text }.performClick()
    AppRun.idle(300)
}

/** Picks the date in the date-of-birth field's picker (month from 0, as the picker counts). */
internal fun pickBirthDate(a: Activity, year: Int, month: Int, day: Int) {
    // The field drops a second opening of the picker within a second, as a person's double tap.
    Thread.sleep(1000)
    // The tap opens the picker dialog, which is the latest dialog on the next line.
    a.click(R.id.dateOfBirthInput)
    AppRun.idle(300)
    (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(year, month, day); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
    AppRun.idle(300)
}

/** Activation of the seeded unregistered user 1002 (+1 2015550187, born 1958-09-30) from the welcome screen. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * A getter, not a stored value, because AppRun.backend is replaced for each test's
     * application.
     */
    private val store get() = AppRun.backend.store()
    /**
     * Looked up under the store's lock on every read, so assertions see user 1002's record as the
     * backend last changed it.
     */
    private val casey get() = synchronized(store) { store.user(1002) }

    /** Welcome → Activate → onboarding (Skip, Continue) → the phone and birth date form. */
    private fun activationForm(): Activity {
        val welcome = AppRun.launchApp()
        welcome.click(R.id.btnActivateAccount)
        val onboard = AppRun.nextActivity(welcome)
        onboard.click(R.id.onboardSkip)
        // The short idle lets Skip take effect before Continue is tapped.
        AppRun.idle(300)
        onboard.click(R.id.onboardContinue)
        return AppRun.nextActivity(onboard)
    }

    /**
     * The defaults are user 1002's phone and birth date; month 8 is the ninth month because the
     * picker counts from 0.
     */
    private fun sendCode(form: Activity, phone: String = "2015550187", year: Int = 1958, month: Int = 8, day: Int = 30) {
        form.type(R.id.phoneNumberInput, phone)
        pickBirthDate(form, year, month, day)
        form.click(R.id.activateAccount)
        // Ends when the code field shows on success or a dialog opens on rejection, so tests of
        // both outcomes use it; a timeout does not fail here.
        AppRun.idle(5000) { form.shows(R.id.otpInput) || dialogTexts().isNotEmpty() }
    }

    /**
     * Does not wait: each caller polls for the result it expects.
     */
    private fun enterCode(a: Activity, code: String) {
        a.type(R.id.otpInput, code)
        a.click(R.id.btnContinue)
    }

    private fun forward(a: Activity) = a.click(R.id.activationForward)

    private fun tickAndForward(a: Activity) {
        // Sets the box's state directly instead of tapping it, so the page reads a ticked box when
        // forward is tapped.
        a.findViewById<CheckBox>(R.id.activationCheckbox).isChecked = true
        forward(a)
    }

    /** Wizard steps in the order the backend serves them, each with what a person does to pass it. */
    private val steps: List<Pair<Int, (Activity) -> Unit>> = listOf(
        R.id.privacyPolicyContent to ::tickAndForward,
        R.id.eulaContent to ::tickAndForward,
        R.id.globalConsentYesButton to { it.click(R.id.globalConsentYesButton) },
        R.id.etUserName to { it.type(R.id.etUserName, "caseynguyen"); it.type(R.id.etConfirmUserName, "caseynguyen"); forward(it) },
        R.id.setPasswordEditText to {
            // The same valid text in both fields; passwordMustMeetTheRulesItsHintsShow expects the
            // backend to store exactly this password.
            it.type(R.id.setPasswordEditText, "Knee#Strong1"); it.type(R.id.setPasswordConfirmEditText, "Knee#Strong1"); forward(it)
            // Forward opens a dialog; this waits for it, then answers with the button labelled by
            // gen_no.
            AppRun.idle(5000) { dialogTexts().isNotEmpty() }
            tapInDialog(str(R.string.gen_no))
        },
        R.id.etEmail to { it.type(R.id.etEmail, "casey@example.com"); it.type(R.id.etPostalCode, "07030"); forward(it) },
    )

    /** Activates user 1002 and passes every wizard step before [step], which shows [id]. */
    private fun wizardAt(id: Int, step: Int = id): Activity {
        val form = activationForm()
        sendCode(form)
        // The backend store keeps the code it sent, so the test enters it as the text message
        // would give it.
        enterCode(form, store.lastActivationCode())
        val wizard = started(form)
        // takeWhile stops at the entry whose id equals step, so every earlier page is awaited and
        // passed in order: for wizardAt(R.id.etEmail) that is the first five entries, and an id
        // not in the list, with step equal to it, runs all six. The loop variable shadows the
        // parameter only inside the body; the takeWhile lambda still reads the parameter.
        for ((step, pass) in steps.takeWhile { it.first != step }) { await(wizard, step); pass(wizard) }
        // Awaited on its own because the target need not be a key of steps, as with the passcode
        // field.
        await(wizard, id)
        return wizard
    }

    @Test
    fun phoneAndBirthDateSendARegistrationCode() {
        // The picker left open while the screen is recreated (a rotation) comes back and still fills the field.
        val before = activationForm()
        // Opens the picker, then recreates the activity while it is still open.
        before.click(R.id.dateOfBirthInput)
        AppRun.idle(300)
        before.recreate()
        AppRun.idle(300)
        // The old instance is gone after recreate, so the form is taken from the dialog's owner
        // activity, the recreated screen.
        val form = (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(1958, 8, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ownerActivity!! }
        AppRun.idle(300)
        // Checks only that some shown text holds the picked year.
        assertTrue(AppRun.texts(form).toString(), AppRun.texts(form).any { "1958" in it })
        assertTrue(AppRun.texts(form).contains(str(R.string.activate_account)))
        // Six digits are too few for a phone number, so the form answers with the invalid-fields
        // dialog, whose message is the second text after its title, and shows no code field.
        sendCode(form, phone = "201555")
        assertEquals(str(R.string.activate_invalid_fields), dialogTexts()[1])
        assertFalse(form.shows(R.id.otpInput))
        tapInDialog(str(R.string.gen_okay))

        sendCode(form)
        // The ten digits come back formatted as a US number in the instruction text.
        assertTrue(AppRun.texts(form).toString(), AppRun.texts(form).contains("We sent a code to (201) 555-0187. Enter it below."))
        // The newest code is the one stored for the number in +1 form, so it went to this phone.
        assertEquals(store.lastActivationCode(), store.activationCode("+12015550187"))
    }

    @Test
    fun wrongCodeIsShownThenResendAndTheRightCodeOpenTheWizard() {
        val form = activationForm()
        sendCode(form)
        val first = store.lastActivationCode()
        // Chooses a code sure to differ from the one sent: 111111 if the real code happens to be
        // 000000, else 000000.
        enterCode(form, if (first == "000000") "111111" else "000000")
        AppRun.idle(5000) { form.shows(R.id.confirmIdentityErrorText) }
        assertEquals("The code is not correct.", form.findViewById<TextView>(R.id.confirmIdentityErrorText).text.toString())

        // Resend takes the person back to the form and hides the code field, so Activate has to be
        // tapped again to get a new code.
        form.click(R.id.resend)
        AppRun.idle(1000)
        assertFalse(form.shows(R.id.otpInput))
        form.click(R.id.activateAccount)
        AppRun.idle(5000) { form.shows(R.id.otpInput) }
        assertNotEquals(first, store.lastActivationCode())
        enterCode(form, store.lastActivationCode())
        val wizard = started(form)
        await(wizard, R.id.privacyPolicyContent)
        // After a second of idling nothing more may be queued; nextStartedActivity pops, so a
        // second wizard start would show here.
        AppRun.idle(1000)
        assertNull("one wizard only", shadowOf(form).nextStartedActivity)
        // The login token's claims, kept in the encrypted preferences, name user 1002.
        assertEquals(1002, EncryptedPreferences.getJwtClaims().userId)
        // The backend marked this device as trusted for the user.
        assertTrue(casey.trustedDevice)
    }

    @Test
    fun policiesGoOnOnlyOnceTheirBoxIsTicked() {
        val wizard = wizardAt(R.id.privacyPolicyContent)
        // Forward without the tick opens a dialog repeating the checkbox text, and nothing is
        // signed off.
        forward(wizard)
        assertTrue(dialogTexts().contains(str(R.string.activate_privacy_policy_checkbox_text)))
        tapInDialog(str(R.string.gen_okay))
        assertTrue(casey.signOffs.isEmpty())

        tickAndForward(wizard)
        await(wizard, R.id.eulaContent)
        tickAndForward(wizard)
        await(wizard, R.id.globalConsentYesButton)
        // Each ticked policy is recorded on the backend under its policy name.
        assertEquals(setOf("UserPolicy_Privacy_Policy", "UserPolicy_End_User_License_Agreement"), casey.signOffs.keys)
    }

    @Test
    fun declinedConsentIsConfirmedBeforeItIsSent() {
        val wizard = wizardAt(R.id.globalConsentYesButton)
        // No does not send at once: it opens a confirmation whose first text is its title.
        wizard.click(R.id.globalConsentNoButton)
        assertEquals(str(R.string.consent_confirm_title), dialogTexts()[0])
        // Going back records nothing for global consent.
        tapInDialog(str(R.string.consent_confirm_goback))
        assertNull(casey.signOffs["UserPolicy_Global_Consent"])

        wizard.click(R.id.globalConsentNoButton)
        // Confirming sends the refusal, recorded with optOut true, and the wizard moves on to the
        // username page.
        tapInDialog(str(R.string.consent_confirm_imsure))
        await(wizard, R.id.etUserName)
        assertTrue(casey.signOffs["UserPolicy_Global_Consent"]!!.get("optOut").asBoolean)
    }

    /** Requirement hints the person sees turn red for each rule the text breaks. */
    private fun broken(a: Activity, vararg hints: Int) =
        hints.filter { a.findViewById<TextView>(it).currentTextColor == ContextCompat.getColor(a, R.color.red) }.toSet()

    @Test
    fun usernameFollowsTheHintsAndMustMatchItsConfirmation() {
        val wizard = wizardAt(R.id.etUserName)
        val hints = intArrayOf(R.id.username_creation_length_hint, R.id.username_creation_spaces_hint, R.id.username_creation_chars_hint)
        // Each type replaces the text, so the red set reflects only the current value: the space
        // breaks only the spaces rule.
        wizard.type(R.id.etUserName, "casey ng")
        assertEquals(setOf(R.id.username_creation_spaces_hint), broken(wizard, *hints))
        // The dot breaks only the characters rule; length and spaces pass.
        wizard.type(R.id.etUserName, "c.nguyen")
        assertEquals(setOf(R.id.username_creation_chars_hint), broken(wizard, *hints))
        wizard.type(R.id.etConfirmUserName, "c.nguyen")
        // Forward with a matching but rule-breaking name; no page change is awaited before the
        // fields are retyped.
        forward(wizard)
        wizard.type(R.id.etUserName, "caseynguyen")
        // Two letters are swapped, so the names differ: the not-match message shows and the
        // backend keeps no username.
        wizard.type(R.id.etConfirmUserName, "caseyngyuen")
        forward(wizard)
        AppRun.idle(500)
        assertTrue(AppRun.texts(wizard).contains(str(R.string.activate_username_not_match)))
        assertNull(casey.username)

        wizard.type(R.id.etConfirmUserName, "caseynguyen")
        forward(wizard)
        await(wizard, R.id.setPasswordEditText)
        assertEquals("caseynguyen", casey.username)
    }

    @Test
    fun passwordMustMeetTheRulesItsHintsShow() {
        val wizard = wizardAt(R.id.setPasswordEditText)
        val hints = intArrayOf(R.id.setPasswordValidateLength, R.id.setPasswordValidateUppercase,
            R.id.setPasswordValidateLowercase, R.id.setPasswordValidateNumber, R.id.setPasswordValidateSpecialChar)
        // Five characters with an uppercase letter, lowercase letters and a digit, so only length
        // and special character are red.
        wizard.type(R.id.setPasswordEditText, "Knee1")
        assertEquals(setOf(R.id.setPasswordValidateLength, R.id.setPasswordValidateSpecialChar), broken(wizard, *hints))
        // The underscore does not count as a special character here, so uppercase, number and
        // special character are red.
        wizard.type(R.id.setPasswordEditText, "knee_strong")
        assertEquals(setOf(R.id.setPasswordValidateUppercase, R.id.setPasswordValidateNumber, R.id.setPasswordValidateSpecialChar), broken(wizard, *hints))
        wizard.type(R.id.setPasswordConfirmEditText, "knee_strong")
        forward(wizard)
        AppRun.idle(500)
        assertTrue(AppRun.texts(wizard).contains(str(R.string.password_requirements_not_met)))

        // Index 4 of steps is the password page's entry, which types a valid password and answers
        // the dialog after it.
        steps[4].second(wizard)
        await(wizard, R.id.etEmail)
        assertEquals("Knee#Strong1", casey.password)
    }

    @Test
    fun profileNeedsAValidEmailAndAWellFormedOrEmptyPostalCode() {
        val wizard = wizardAt(R.id.etEmail)
        fun errors() = listOf(R.id.emailEditLayout, R.id.postalCodeEditLayout).map { wizard.findViewById<TextInputLayout>(it).error?.toString() }
        // No dot after the at sign, and a postal code starting with a minus, both fail.
        wizard.type(R.id.etEmail, "casey@example")
        wizard.type(R.id.etPostalCode, "-7030")
        forward(wizard)
        // errors lists the email layout's error first, then the postal code layout's.
        assertEquals(listOf(str(R.string.activate_profile_email_invalid), str(R.string.activate_profile_postal_code_invalid)), errors())
        // 53 letters plus @example.com make 65 characters, still rejected; the emptied postal code
        // clears its error to null.
        wizard.type(R.id.etEmail, "c".repeat(53) + "@example.com")
        wizard.type(R.id.etPostalCode, "")
        forward(wizard)
        assertEquals(listOf(str(R.string.activate_profile_email_invalid), null), errors())
        // Nothing reaches the backend while any field is in error.
        assertNull(casey.email)

        wizard.type(R.id.etEmail, "casey@example.com")
        forward(wizard)
        await(wizard, R.id.activationCreateAvatarTakePhotoButton)
        // The empty postal code is stored as an empty string.
        assertEquals("casey@example.com" to "", casey.email to casey.postalCode)
    }

    @Test
    fun avatarPhotoFromTheCameraCompletesRegistrationAndLogsIn() {
        val wizard = wizardAt(R.id.activationCreateAvatarTakePhotoButton)
        // Activity recognition is granted too, for the home screen reached at the end.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACTIVITY_RECOGNITION)
        wizard.click(R.id.activationCreateAvatarTakePhotoButton)
        AppRun.idle(500)
        // The camera request the wizard started for a result.
        val request = shadowOf(wizard).nextStartedActivityForResult
        // Clears the plain started list, so home() below waits for a screen started after this
        // point.
        shadowOf(wizard).clearNextStartedActivities()
        // The camera screen is built from the request's own intent, as the system would start it.
        val camera = Robolectric.buildActivity(CustomCameraActivity::class.java, request.intent).setup().get()
        AppRun.idle(500)
        camera.click(R.id.cameraCapture)
        AppRun.idle(500)
        // The capture button finishes the camera screen with a result.
        assertTrue(camera.isFinishing)
        // Hands the camera's result code and data back to the wizard, as the system delivers an
        // activity result.
        shadowOf(wizard).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        AppRun.idle(500)
        // The retake label shows once a photo is set.
        assertTrue(AppRun.texts(wizard).contains(str(R.string.avatar_photo_retake)))

        forward(wizard)
        home(wizard)
        // The backend now holds an avatar for user 1002, and the saved token's claims mark the
        // account Registered.
        assertTrue(store.avatars.containsKey(1002))
        assertEquals("Registered", EncryptedPreferences.getJwtClaims().registrationStatus)
    }

    @Test
    fun passcodeUsersChooseFourDigitsThatMatch() {
        // The feature on the backend's user record makes the wizard show a passcode page in place
        // of the password page.
        casey.features.add("SimplePatientPasscode")
        // step stops the passing loop before the password entry; the passcode field is then
        // awaited instead.
        val wizard = wizardAt(R.id.setPasscodeEditText, step = R.id.setPasswordEditText)
        assertFalse(wizard.shows(R.id.setPasswordEditText))
        wizard.type(R.id.setPasscodeEditText, "2580")
        // The confirmation swaps two digits, so the error container shows.
        wizard.type(R.id.setPasswordConfirmPasscodeEditText, "2508")
        forward(wizard)
        AppRun.idle(500)
        assertTrue(wizard.shows(R.id.setPasscodeConfirmErrorContainer))

        wizard.type(R.id.setPasswordConfirmPasscodeEditText, "2580")
        forward(wizard)
        // As on the password page, a dialog follows; it is answered with No.
        AppRun.idle(5000) { dialogTexts().isNotEmpty() }
        tapInDialog(str(R.string.gen_no))
        await(wizard, R.id.etEmail)
        // Only the passcode is stored; the password stays null.
        assertEquals("2580" to null, casey.passcode to casey.password)
    }

    @Test
    fun unknownOrActiveAccountsGetTheBackendsReason() {
        val form = activationForm()
        // The birth year is one off from user 1002's, so no patient matches.
        sendCode(form, year = 1959)
        assertTrue(dialogTexts().toString(), dialogTexts().contains("We could not find a patient with this phone number and date of birth."))
        tapInDialog(str(R.string.gen_okay))
        // The phone and birth date ForgotTest uses for seeded user 1001, whose account is already
        // active.
        sendCode(form, phone = "2015550123", year = 1961, month = 4, day = 14)
        assertTrue(dialogTexts().toString(), dialogTexts().contains("This account is already active. Please log in."))
    }
}
