/*
 * Robolectric tests drive the daily check-in on the patient home screen against the in-process
 * backend store, then read the store back to see what was saved. Each test logs in with
 * AppRun.loginAsPatient, taps views by their shown text, and waits with AppRun.idle, either for a
 * fixed time or until a condition holds. answerCheckIn is shared by both tests and must be called
 * once the questionnaire is about to open. Every read of the patient's data locks on the store
 * object.
 */
package com.calvirio.surveys

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.backend.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class CheckInTest {
    /**
     * A getter rather than a field, so each use asks AppRun.backend for the store again.
     */
    private val store get() = AppRun.backend.store()
    private val patient get() = store.user(1001)
    /**
     * Key in the patient's signOffs map whose "dismissed" flag the first test checks.
     */
    private val disclaimer = "UserPolicy_CheckIn_Disclaimer"

    /**
     * Today's check-ins, judged by the local date of each check-in's time, copied out under the
     * store's lock; one stamped late yesterday is left out.
     */
    private fun todays() = synchronized(store) { patient.checkins.filter { it.time.toLocalDate() == LocalDate.now() } }

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * Finds the first shown TextView with exactly this text and climbs to the nearest ancestor
     * with a click listener, since the label itself is often not the clickable view; first throws
     * if no label matches, and the !! throws if no ancestor is clickable.
     */
    private fun tap(root: View, text: String) {
        var v: View? = views(root).first { it is TextView && it.isShown && it.text.toString() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppRun.idle(1000)
    }

    private fun tap(a: Activity, text: String) = tap(a.window.decorView, text)
    private fun tapInDialog(text: String) = tap(ShadowDialog.getShownDialogs().last { it.isShowing }.window!!.decorView, text)
    private fun texts(a: Activity) = AppRun.texts(a)

    /** Answers the check-in questionnaire's two pages and taps Done on its completion screen. */
    private fun answerCheckIn(home: Activity, pain: String) {
        AppRun.idle(3000) { "What is your pain level right now?" in texts(home) }
        tap(home, pain)
        home.findViewById<View>(R.id.surveyNavigationForward).performClick()
        AppRun.idle(1500)
        tap(home, "No")
        home.findViewById<View>(R.id.surveyNavigationForward).performClick()
        AppRun.idle(1500)
        assertTrue(texts(home).toString(), home.getString(R.string.success) in texts(home))
        home.findViewById<View>(R.id.surveyNavigationSubmit).performClick()
        // Both conditions are needed: in the second test a check-in for today already exists, so
        // todays() is non-empty from the start and only the vanished success text ends the wait.
        AppRun.idle(5000) { todays().isNotEmpty() && home.getString(R.string.success) !in texts(home) }
    }

    /** Job: the daily check-in HomeActivity starts: welcome, disclaimer ("don't show again"), questionnaire, done. */
    @Test
    fun requiredCheckInRunsFromWelcomeToDone() {
        // The test expects the welcome to open at once, before any tap, for a patient with no
        // check-in today.
        val home = AppRun.loginAsPatient()
        assertTrue(texts(home).toString(), texts(home).containsAll(listOf("Hi Jordan,", home.getString(R.string.checkin_welcome_title))))
        tap(home, home.getString(R.string.activate_continue_text))
        AppRun.idle(2000) { home.findViewById<View>(R.id.checkInPolicyCheckbox)?.isShown == true }
        // The mistake: back does nothing on a required check-in.
        home.onBackPressed()
        AppRun.idle(500)
        assertTrue(home.findViewById<View>(R.id.checkInPolicyCheckbox).isShown)
        // The ticked box is what the test expects to end up stored as the disclaimer's "dismissed"
        // sign-off.
        home.findViewById<CheckBox>(R.id.checkInPolicyCheckbox).performClick()
        home.findViewById<View>(R.id.checkInPolicyButton).performClick()
        answerCheckIn(home, "5 - Moderate")
        // The option labelled "5 - Moderate" is stored as pain score 5.
        assertEquals(listOf(5), todays().map { it.painScore })
        assertTrue(synchronized(store) { patient.signOffs[disclaimer]!!["dismissed"].asBoolean })
        AppRun.idle(3000) { "5/10" in texts(home) }
        assertTrue(texts(home).toString(), "5/10" in texts(home))
    }

    /** Job: an extra check-in from the home pain-rating tile, which skips the welcome and may be left and taken up again. */
    @Test
    fun painRatingTileStartsAnExtraCheckIn() {
        // Seeds today's check-in with score 3 and never removes it, so the home screen skips the
        // required flow and todays() later holds [3, 8] in insertion order.
        val first = Store.Checkin(LocalDateTime.now().withNano(0), 3)
        synchronized(store) { patient.checkins.add(first) }
        val home = AppRun.loginAsPatient()
        assertTrue(texts(home).toString(), "3/10" in texts(home))
        home.findViewById<View>(R.id.tabHomePainRatingView).performClick()
        AppRun.idle(3000) { home.findViewById<View>(R.id.checkInPolicyButton)?.isShown == true }
        // The mistake: the tile was tapped by accident; back leaves the extra check-in.
        assertTrue(home.findViewById<View>(R.id.toolbarBackIcon).isShown && "Hi Jordan," !in texts(home))
        home.onBackPressed()
        AppRun.idle(1000)
        // "!= true" also passes when the button is gone from the hierarchy and findViewById
        // returns null.
        assertTrue(home.findViewById<View>(R.id.checkInPolicyButton)?.isShown != true)
        AppRun.idle(600)
        home.findViewById<View>(R.id.tabHomePainRatingView).performClick()
        AppRun.idle(3000) { home.findViewById<View>(R.id.checkInPolicyButton)?.isShown == true }
        home.findViewById<View>(R.id.checkInPolicyButton).performClick()
        answerCheckIn(home, "8 - Severe")
        assertEquals(listOf(3, 8), todays().map { it.painScore })
        AppRun.idle(2000) { "8/10" in texts(home) }
        assertTrue(texts(home).toString(), "8/10" in texts(home))
    }
}
