/*
 * Robolectric tests drive the Knee function survey (survey id 201) opened from the home screen's
 * to-do list, then check the response recorded in the backend store. openSurvey seeds today's
 * check-in so the home screen skips the required check-in, removes it again, and opens the survey;
 * every test starts from it. Pages are answered by tapping labelled rows and pressing the forward
 * and back buttons, and dialogs are read from the last one still showing. response and answers
 * read the stored response as (questionId, answerId) pairs, which is how the tests see what has
 * been saved so far.
 */
package com.calvirio.surveys

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.backend.Store
import com.calvirio.widgets.CollapsingTodoList
import com.calvirio.widgets.SlideToSelect
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    private val store get() = AppRun.backend.store()
    private val patient get() = store.user(1001)

    /** The seeded patient's home screen (today's check-in done) with the Knee function survey opened from its row. */
    private fun openSurvey(): Activity {
        val checkin = Store.Checkin(LocalDateTime.now().withNano(0), 3)
        synchronized(store) { patient.checkins.add(checkin) }
        // The finally removes the seeded check-in even if login throws, so it does not stay in the
        // patient's check-ins for later tests.
        val home = try { AppRun.loginAsPatient() } finally { synchronized(store) { patient.checkins.remove(checkin) } }
        // The survey rows are only shown once the collapsing list is opened, and row() only
        // matches shown text.
        home.findViewById<CollapsingTodoList>(R.id.tabHomeSurveysList).findViewById<View>(R.id.collapsingMenuContainer).performClick()
        AppRun.idle(500)
        tap(home, "Knee function survey")
        AppRun.idle(3000) { "How much knee pain did you have today?" in AppRun.texts(home) }
        return home
    }

    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * Nearest clickable ancestor of the first shown TextView with exactly [text]; throws if there
     * is no such label or no clickable ancestor.
     */
    private fun row(root: View, text: String): View {
        var v: View? = views(root).first { it is TextView && it.isShown && it.text.toString() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        return v!!
    }

    /** Taps the clickable row or button showing [text]. */
    private fun tap(a: Activity, text: String) {
        row(a.window.decorView, text).performClick()
        AppRun.idle(700)
    }

    private fun dialog() = ShadowDialog.getShownDialogs().last { it.isShowing }
    private fun dialogTexts() = AppRun.visibleTexts(dialog().window!!.decorView)

    private fun tapInDialog(text: String) {
        row(dialog().window!!.decorView, text).performClick()
        AppRun.idle(700)
    }

    /**
     * A row counts as chosen when its icon was created from the selected check-box or selected
     * radio drawable, so single and multiple choice rows are read alike; any other drawable reads
     * as unchosen.
     */
    private fun isChecked(a: Activity, text: String) =
        shadowOf(row(a.window.decorView, text).findViewById<ImageView>(R.id.surveyMultipleIcon).drawable).createdFromResId in
            listOf(R.drawable.ic_icon_check_selected, R.drawable.ic_iconradioselected)

    private fun forward(a: Activity) {
        a.findViewById<View>(R.id.surveyNavigationForward).performClick()
        AppRun.idle(2000)
    }

    /** The slider, once drawn, is dragged to its right end. */
    private fun slideToTheEnd(a: Activity) {
        // Drawing into a throwaway bitmap first, as the slider is only usable once drawn.
        val slider = a.findViewById<SlideToSelect>(R.id.selectionSlider)
        slider.draw(Canvas(Bitmap.createBitmap(slider.width, slider.height, Bitmap.Config.ARGB_8888)))
        val t = SystemClock.uptimeMillis()
        // Down at 40% of the width and up at the last pixel, with no move events in between; both
        // events share down time t.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.width * 0.4f, slider.height / 2f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.width - 1f, slider.height / 2f, 0))
    }

    /**
     * The last stored response for survey 201 in the map's iteration order; throws if there is
     * none.
     */
    private fun response() = synchronized(store) { patient.surveyResponses.values.last { it.surveyId == 201 } }
    /**
     * For example, "Moderate" on the first page reads as 2011 to 20113.
     */
    private fun answers() = synchronized(store) { response().answers.map { it["questionId"].asInt to it["answerId"].asInt } }

    /** Job: a survey opened from its home row loads its first page, and answers of a page that decides later pages are saved. */
    @Test
    fun surveyLoadsItsFirstPageAndSavesAnswersSoFar() {
        val home = openSurvey()
        assertTrue(AppRun.texts(home).containsAll(listOf("Pain", "How much knee pain did you have today?", "None", "Mild", "Moderate", "Severe")))
        // Opening the survey already stores an incomplete response with no answers.
        assertTrue(!response().complete && answers().isEmpty())
        tap(home, "Moderate")
        forward(home)
        assertEquals(listOf(2011 to 20113), answers())
        assertTrue("Where do you feel the pain?" in AppRun.texts(home))
    }

    /** Job: choose one and choose many, where "none" clears the other choices and a detailed choice asks how much. */
    @Test
    fun chooseOneAndChooseManyWithExclusiveNoneAndANestedChoice() {
        val home = openSurvey()
        tap(home, "Mild")
        tap(home, "Severe")
        // Choose one: tapping Severe after Mild leaves only Severe chosen.
        assertTrue(isChecked(home, "Severe") && !isChecked(home, "Mild"))
        forward(home)
        tap(home, "Front of the knee")
        tap(home, "Back of the knee")
        tap(home, "None of these")
        assertTrue(isChecked(home, "None of these") && !isChecked(home, "Front of the knee") && !isChecked(home, "Back of the knee"))
        tap(home, "Front of the knee")
        assertTrue(isChecked(home, "Front of the knee") && !isChecked(home, "None of these"))
        // The amount choices appear only after "It is swollen" is chosen.
        assertTrue("A lot" !in AppRun.texts(home))
        tap(home, "It is swollen")
        tap(home, "A lot")
        assertTrue(isChecked(home, "A lot") && !isChecked(home, "A little"))
        forward(home)
        assertTrue("How far could you walk today?" in AppRun.texts(home))
    }

    /** Jobs: a slider and values picked in the value picker or typed, then the completion screen's Done submits them all. */
    @Test
    fun sliderAndPickedValuesAreSubmittedFromTheCompletionScreen() {
        val home = openSurvey()
        tap(home, "Mild")
        forward(home)
        tap(home, "Around the block")
        forward(home)
        slideToTheEnd(home)
        forward(home)

        // The edit text of the first TextInputLayout whose hint matches exactly.
        fun field(hint: String) = views(home.window.decorView).filterIsInstance<TextInputLayout>().first { it.hint?.toString() == hint }.editText!!
        fun pick(hint: String, vararg values: Int) {
            field(hint).performClick()
            AppRun.idle(500)
            val picker = dialog() as AlertDialog
            // Pairs the shown pickers with the values in view order; zip drops any extra pickers
            // or values, so Height fills two pickers and Weight one.
            views(picker.window!!.decorView).filterIsInstance<NumberPicker>().filter { it.isShown }.zip(values.toList()).forEach { (p, v) -> p.value = v }
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            AppRun.idle(500)
        }
        pick("Height", 5, 10)
        pick("Weight", 160)
        pick("Hours of sleep last night", 8)
        field("Anything else we should know?").setText("Walking with a cane")
        assertEquals("5 ft, 10 in", field("Height").text.toString())
        forward(home)

        assertTrue(AppRun.texts(home).toString(), home.getString(R.string.done) in AppRun.texts(home))
        home.findViewById<View>(R.id.surveyNavigationSubmit).performClick()
        AppRun.idle(5000) { "Knee function survey" !in AppRun.texts(home) }
        // Typed answers to question 2015, keyed by answer id. Worked numbers: 5 ft 10 in is 70 in,
        // and 70 × 25.4 = 1778 mm; 160 lb × 453.59237 = 72574.8 g, stored as 72575.
        val typed = synchronized(store) { response().answers.filter { it["questionId"].asInt == 2015 }.associate { it["answerId"].asInt to it["answerFreeformText"].asString } }
        // Height in millimetres (70 in), weight in grams (160 lb).
        assertEquals(mapOf(20151 to "1778", 20152 to "72575", 20153 to "8", 20154 to "Walking with a cane"), typed)
        // The slider dragged to its end is stored as answer 10 to question 2014.
        assertTrue(response().complete && 2014 to 10 in answers())
        // Completion is also recorded under a key starting with "Survey-201-".
        assertTrue(synchronized(store) { patient.completed.keys.any { it.startsWith("Survey-201-") } })
        assertTrue(AppRun.texts(home).toString(), "Knee function survey" !in AppRun.texts(home) && home.getString(R.string.done) !in AppRun.texts(home))
    }

    /** Job: back and forward keep the answers and move the progress; a changed answer re-posts and hides the page it no longer needs. */
    @Test
    fun backAndForwardKeepAnswersAndFollowAChangedCondition() {
        val home = openSurvey()
        val progress = home.findViewById<ProgressBar>(R.id.surveyNavigationProgress)
        // On the first page the back button is hidden and progress is 0.
        assertTrue(!home.findViewById<View>(R.id.surveyNavigationBack).isShown && progress.progress == 0)
        tap(home, "Severe")
        forward(home)
        assertTrue(home.findViewById<View>(R.id.surveyNavigationBack).isShown && progress.progress > 0)
        home.findViewById<View>(R.id.surveyNavigationBack).performClick()
        AppRun.idle(1500)
        // Going back keeps the chosen answer and returns the progress to 0.
        assertTrue(isChecked(home, "Severe") && progress.progress == 0)
        tap(home, "Mild")
        forward(home)
        assertTrue(AppRun.texts(home).toString(), "How far could you walk today?" in AppRun.texts(home))
        // Changing Severe to Mild replaces the saved answer with 20112 and skips the "Where do you
        // feel the pain?" page.
        assertEquals(listOf(2011 to 20112), answers())
    }

    /** Job: forward with no answer (the mistake) asks for one; a detailed choice without its detail, or an empty required text, is flagged. */
    @Test
    fun missingOrInvalidAnswersAreFlagged() {
        val home = openSurvey()
        forward(home)
        // Forward with nothing chosen opens a dialog instead of moving on.
        assertTrue(dialogTexts().containsAll(listOf(home.getString(R.string.survey_answer_required), home.getString(R.string.survey_answer))))
        dialog().dismiss()
        tap(home, "Moderate")
        forward(home)
        tap(home, "It is swollen")
        forward(home)
        // A detailed choice without its amount keeps the page and shows the required text inline.
        assertTrue(AppRun.texts(home).toString(), "Where do you feel the pain?" in AppRun.texts(home) && home.getString(R.string.survey_answer_required) in AppRun.texts(home))
        tap(home, "A little")
        forward(home)
        tap(home, "Further")
        forward(home)
        slideToTheEnd(home)
        forward(home)
        fun text() = views(home.window.decorView).filterIsInstance<TextInputLayout>().first { it.hint?.toString() == "Anything else we should know?" }.editText!!
        // Typing and then clearing makes the field see an edit that leaves it empty, which sets
        // the range error.
        text().setText("x")
        text().setText("")
        assertEquals(home.getString(R.string.survey_range_invalid), text().error?.toString())
        forward(home)
        // Forward with the empty required text stays on the page instead of reaching the
        // completion screen.
        assertTrue(AppRun.texts(home).toString(), home.getString(R.string.done) !in AppRun.texts(home) && text().isShown)
        home.findViewById<View>(R.id.surveyNavigationBack).performClick()
        AppRun.idle(1500)
        forward(home)
        // Back and then forward keep the field empty rather than restoring the earlier "x".
        assertEquals("", text().text.toString())
    }

    /** Job: leaving a survey asks first; "No" (the mistake undone) stays, "Yes, exit" closes it and the row is still to do. */
    @Test
    fun exitAsksFirstAndLeavesTheSurveyToDo() {
        val home = openSurvey()
        home.findViewById<View>(R.id.toolbarBackIcon).performClick()
        AppRun.idle(500)
        assertTrue(dialogTexts().containsAll(listOf(home.getString(R.string.survey_exit), home.getString(R.string.survey_exit_confirm))))
        tapInDialog(home.getString(R.string.gen_no))
        assertTrue("How much knee pain did you have today?" in AppRun.texts(home))
        // The system back asks the same question as the toolbar's back icon.
        home.onBackPressed()
        AppRun.idle(500)
        tapInDialog(home.getString(R.string.survey_exit_yes))
        AppRun.idle(1500)
        assertTrue("How much knee pain did you have today?" !in AppRun.texts(home))
        // After exiting, the survey's row is still listed on the home screen.
        assertTrue(AppRun.texts(home).toString(), "Knee function survey" in AppRun.texts(home))
    }

    /** Job: survey help shows the check-in disclaimer. */
    @Test
    fun helpShowsTheDisclaimer() {
        val home = openSurvey()
        home.findViewById<View>(R.id.toolbarHelpIcon).performClick()
        // Waits until the help dialog shows its title before reading its texts.
        AppRun.idle(2000) { dialogTexts().contains(home.getString(R.string.checkin_disclaimer_title)) }
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf(home.getString(R.string.checkin_disclaimer_title),
            "Check-in answers are shared with your care team. They are not watched around the clock.")))
    }
}
