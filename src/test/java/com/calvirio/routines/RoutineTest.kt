/*
 * Takes a patient's exercise routine through its screens with Robolectric: Home's routine row, the
 * exercise list, each exercise screen, the safety information, the finish confirmation, the rating
 * and the completed screen. Patient provides the logged-in home screen, the backend user and
 * store, the routine's tick signature, and helpers that launch the activity a screen started and
 * read dialogs. The list screen is held as an ActivityController, so the test can pause it while
 * an exercise screen covers it and resume it afterwards. Results are checked on screen, in the
 * exercise database on the phone, and in the routine records the backend stores.
 */
package com.calvirio.routines

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.VideoView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.education.Patient
import com.calvirio.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class RoutineTest {
    /**
     * Each test sets this from Patient.home before calling openRoutine.
     */
    private lateinit var home: Activity
    private lateinit var list: ActivityController<Activity>
    /**
     * The list activity of the current controller, so it changes each time openRoutine opens the
     * routine again.
     */
    private val screen get() = list.get()
    /**
     * A new database helper on every access; it reads what the screens wrote on the phone.
     */
    private val localDb get() = ExerciseLocalDatabase(AppRun.app)

    /** Home's routine row, tapped, until the routine's exercises show. */
    private fun openRoutine() {
        val row = home.findViewById<View>(R.id.tabHomeRoutinesList)
        // The header is tapped only when the routine's list is hidden, so an already expanded row
        // is left as it is.
        if (!row.findViewById<View>(R.id.todoListLayout).isShown) row.findViewById<View>(R.id.collapsingMenuContainer).performClick()
        row.findViewById<View>(R.id.todoListLayout).performClick()
        list = Patient.open(home)
        // The list is ready once a row exists at index 1, meaning both exercises are laid out.
        AppRun.idle(5000) { exerciseRow(1) != null }
    }

    /**
     * Indexes the ListView's laid-out children, not adapter positions; null when the row is not
     * laid out.
     */
    private fun exerciseRow(i: Int): View? =
        screen.findViewById<ListView>(R.id.routinesListView).getChildAt(i)?.findViewById(R.id.todoListLayout)

    /** Taps the exercise at [i] and returns its screen, over the paused list. */
    private fun openExercise(i: Int): Activity {
        exerciseRow(i)!!.performClick()
        // The list is paused before the exercise opens over it, as when one activity covers
        // another; next() resumes it.
        list.pause()
        return Patient.open(screen).get()
    }

    /** Types [count] into the reps or minutes picker, then Done (or Cancel); returns what the picker took of the typing. */
    private fun enter(exercise: Activity, count: String, done: Boolean = true): String {
        exercise.findViewById<View>(R.id.btnEnterReps).performClick()
        val picker = ShadowDialog.getLatestDialog()
        // The picker's text field is taken as its first EditText child, so a count can be typed
        // instead of spun to.
        val input = picker.findViewById<ViewGroup>(R.id.numberPickerUpdate).let { p ->
            (0 until p.childCount).map(p::getChildAt).filterIsInstance<EditText>().first()
        }
        input.requestFocus()
        input.setText(count)
        // The text is read back right after setText because the picker may refuse it. Typing 12
        // against 10 assigned reps leaves "".
        val typed = input.text.toString()
        // The IME Done action commits the typed text into the picker before the dialog's button
        // reads its value.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        picker.findViewById<View>(if (done) R.id.btnDone else R.id.btnCancel).performClick()
        return typed
    }

    /** Next on the exercise screen, back to the resumed list. */
    private fun next(exercise: Activity) {
        exercise.findViewById<View>(R.id.btnNextExercise).performClick()
        // Next must finish the exercise screen; the list is then resumed so it shows the new
        // counts.
        assertTrue(exercise.isFinishing)
        list.resume()
        AppRun.idle(500)
    }

    /** Finish, Yes in the confirmation, and the rating screen. */
    private fun finishRoutine(): Activity {
        // dialogAfter runs the tap and returns the opened dialog's texts; the first two are its
        // title and message.
        val confirm = Patient.dialogAfter { screen.findViewById<View>(R.id.btnFinishRoutine).performClick() }
        assertEquals(listOf("Are you sure?", screen.getString(R.string.routine_complete_confirm)), confirm.take(2))
        Patient.tapInDialog(R.id.txtDialogYes)
        // Yes starts the rating screen from the list, which is then launched.
        return Patient.open(screen).get()
    }

    /** Slides the rating to the middle ("Just right") and submits; returns the screen that follows. */
    private fun rate(rating: Activity): Activity {
        val slider = rating.findViewById<View>(R.id.selectionSlider)
        // The slider places its slots when the screen draws it.
        slider.draw(Canvas(Bitmap.createBitmap(slider.width, slider.height, Bitmap.Config.ARGB_8888)))
        // Down and up share one timestamp and the slider's centre point, a single tap on the
        // middle slot.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, slider.width / 2f, slider.height / 2f, 0))
        rating.findViewById<View>(R.id.rateRoutineSubmitBT).performClick()
        // Submitting starts the next screen only after the rating is handled, so the test waits up
        // to 5 seconds for that start.
        AppRun.idle(5000) { shadowOf(rating).peekNextStartedActivity() != null }
        return Patient.open(rating).get()
    }

    @Test
    fun listsTheRoutinesExercises() {
        home = Patient.home()
        openRoutine()
        val texts = AppRun.texts(screen)
        assertTrue(texts.toString(), texts.containsAll(listOf("Early knee exercises", "0 of 2 exercises completed",
            "Ankle pumps", "10 reps", "Heel slides", "2 minutes")))
        // Finish stays hidden while no exercise is done.
        assertFalse(screen.findViewById<View>(R.id.btnFinishRoutine).isShown)

        // Leaving and opening the routine again keeps one copy of each exercise on the phone.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        openRoutine()
        // Opening the routine again must not duplicate rows in the local database: one per
        // exercise, in list order.
        assertEquals(listOf("Ankle pumps", "Heel slides"), localDb.getExercises(Patient.routineTick).map { it.exercise })
    }

    @Test
    fun safetyInformationIsSignedOffWithTheCheckbox() {
        home = Patient.home(safetySigned = false)
        openRoutine()

        // Continue without the box ticked opens the exercise but signs nothing off, so the next one asks again.
        for ((i, tick) in listOf(0 to false, 1 to true)) {
            exerciseRow(i)!!.performClick()
            // The row starts the safety screen for a result; the test launches it from that intent
            // and hands the result back itself.
            val request = shadowOf(screen).nextStartedActivityForResult.intent
            val safety = AppRun.launch(request)
            assertTrue(AppRun.texts(safety).contains("Stop any exercise that causes sharp pain and tell your care team."))
            if (tick) safety.findViewById<View>(R.id.rlCheckRoutine).performClick()
            assertEquals(tick, safety.findViewById<CheckBox>(R.id.checkboxRoutineAccepted).isChecked)
            // The button with id btnVisitSupportSite closes the safety screen and, only when the
            // box is ticked, records the sign-off.
            safety.findViewById<View>(R.id.btnVisitSupportSite).performClick()
            AppRun.idle(3000) { safety.isFinishing }
            assertEquals(tick, Patient.user.signOffs.containsKey(Patient.SAFETY))
            shadowOf(screen).receiveResult(request, shadowOf(safety).resultCode, null)
            // Either way the list then starts the exercise of row i, named in the exerciseName
            // extra.
            assertEquals(listOf("Ankle pumps", "Heel slides")[i], shadowOf(screen).nextStartedActivity.getStringExtra("exerciseName"))
        }
    }

    @Test
    fun exercisePlayerTakesTheRepsDone() {
        home = Patient.home()
        openRoutine()
        val exercise = openExercise(0)
        assertTrue(AppRun.texts(exercise).containsAll(listOf("Ankle pumps", "Assigned: 10 reps", "Enter reps")))
        // Next stays hidden until a count is confirmed.
        assertFalse(exercise.findViewById<View>(R.id.btnNextExercise).isShown)

        val video = shadowOf(exercise.findViewById<VideoView>(R.id.mediaUrl))
        exercise.findViewById<View>(R.id.imgPlay).performClick()
        // ShadowVideoView records the state that play and pause set on the VideoView.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertTrue(exercise.findViewById<View>(R.id.seekBar).isShown)
        exercise.findViewById<View>(R.id.imgPause).performClick()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)

        // 12 is more than the 10 assigned: the picker refuses it.
        assertEquals("", enter(exercise, "12", done = false))
        // Done commits 8, and the screen shows it against the 10 assigned.
        enter(exercise, "8")
        assertTrue(AppRun.texts(exercise).containsAll(listOf("8 of 10 reps", "Edit reps")))
        // A count typed and then cancelled leaves the one confirmed with Done.
        enter(exercise, "5", done = false)

        next(exercise)
        assertTrue(AppRun.texts(screen).containsAll(listOf("1 of 2 exercises completed", "8 of 10 reps completed")))
        // Only the first exercise is stored as completed, with its count kept as the string "8".
        assertEquals(listOf("Ankle pumps" to "8"), localDb.getCompletedExercise(Patient.routineTick).map { it.exercise to it.completedReps })
    }

    @Test
    fun ratesAndFinishesTheRoutine() {
        home = Patient.home()
        openRoutine()
        // One of the two exercises is done before finishing.
        openExercise(0).also { enter(it, "8"); next(it) }
        val rating = finishRoutine()
        assertTrue(AppRun.texts(rating).contains("Early knee exercises"))

        // Done before sliding asks for a rating first.
        val reminder = Patient.dialogAfter { rating.findViewById<View>(R.id.rateRoutineSubmitBT).performClick() }
        assertTrue(reminder.contains(rating.getString(R.string.routine_rate_slide)))
        // The reminder's OK closes it and leaves the rating screen open for sliding.
        Patient.tapInDialog(R.id.txtDialogYes)

        val completed = rate(rating)
        assertEquals(RoutinesCompletedActivity::class.java, completed.javaClass)
        // The newest routine record the backend stored for the user.
        val record = Patient.user.routineRecords.last()
        assertEquals("JustRight", record.get("feedback").asString)
        assertEquals(Patient.routineTick, record.get("tickSignature").asString)
        val done = record.getAsJsonArray("exerciseRecords").single().asJsonObject
        // Only the completed exercise is recorded, with the 8 entered as numRepsOrRest and the 10
        // assigned as maxReps.
        assertEquals(listOf("4101", "8", "10"), listOf("exerciseRecordId", "numRepsOrRest", "maxReps").map { done.get(it).asString })
        // The backend marks the routine completed under its tick signature.
        assertTrue(Patient.user.completed.containsKey(Patient.routineTick))
    }

    @Test
    fun completedScreenClearsTheRoutineAndReturnsHome() {
        home = Patient.home()
        openRoutine()
        openExercise(0).also { enter(it, "8"); next(it) }
        val completed = rate(finishRoutine())
        // The completed screen shows exactly these three texts, in this order.
        assertEquals(listOf("1 exercises completed", "Rating: Just right", "Done"), AppRun.texts(completed))

        // Back does not leave this screen.
        completed.onBackPressed()
        // Back leaves this screen open.
        assertFalse(completed.isFinishing)

        completed.findViewById<View>(R.id.routineCompleteDoneButton).performClick()
        // Done clears the routine's exercises from the local database before Home opens.
        assertTrue(localDb.getExercises(Patient.routineTick).isEmpty())
        home = AppRun.nextActivity(completed)
        assertEquals(HomeActivity::class.java, home.javaClass)
        // Today's only routine now shows as done and takes no taps.
        val row = home.findViewById<View>(R.id.tabHomeRoutinesList)
        // Home reloads the routine in the background, so the test waits up to 5 seconds for the
        // completed icon.
        AppRun.idle(5000) { row.findViewById<View>(R.id.imgTaskCompleted) != null }
        row.findViewById<View>(R.id.collapsingMenuContainer).performClick()
        assertTrue(row.findViewById<View>(R.id.imgTaskCompleted).isShown)
        // The row is disabled, so a tap opens nothing.
        assertFalse(row.findViewById<View>(R.id.todoListLayout).isEnabled)
    }

    @Test
    fun routineHelpShowsTheSafetyInformation() {
        home = Patient.home(safetySigned = false)
        openRoutine()
        val help = Patient.dialogAfter { screen.findViewById<View>(R.id.toolbarHelpIcon).performClick() }
        // The help dialog holds exactly a title, the safety text and OK.
        assertEquals(listOf("Safety Information", "Stop any exercise that causes sharp pain and tell your care team.", "OK"), help)
        Patient.tapInDialog(R.id.txtDialogYes)

        // Reading the help is no sign-off: the first exercise still shows the safety information first.
        exerciseRow(0)!!.performClick()
        // The first exercise still starts the safety screen.
        assertEquals(RoutineSafetyInformationActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // No safety sign-off was written to the backend.
        assertFalse(Patient.user.signOffs.containsKey(Patient.SAFETY))
    }

    @Test
    fun exerciseWithoutVideoCountsAsDoneWithNoCount() {
        val files = Patient.store.files
        // The heel-slides video is taken out of the store's files through the block that
        // Patient.home takes, so Heel slides has no video to play.
        home = Patient.home { files.remove("heel-slides.mp4") }
        openRoutine()
        // lateinit lets the exercise screen be assigned inside the dialogAfter block and used
        // after it.
        lateinit var exercise: Activity
        val sorry = Patient.dialogAfter { exercise = openExercise(1) }
        assertEquals(listOf("Sorry", exercise.getString(R.string.routine_no_video), "OK"), sorry)
        // This dialog's OK is txtDialogFooter, not txtDialogYes.
        Patient.tapInDialog(R.id.txtDialogFooter)
        assertTrue(AppRun.texts(exercise).containsAll(listOf("Heel slides", "Assigned: 2 minutes", "Enter minutes")))

        // Cancel in the minutes picker keeps the assigned text and no Next.
        enter(exercise, "1", done = false)
        // The cancelled 1 is not shown; the assigned text stays.
        assertTrue(AppRun.texts(exercise).contains("Assigned: 2 minutes"))
        assertFalse(exercise.findViewById<View>(R.id.btnNextExercise).isShown)
        // Back leaves with no count, yet the list counts the exercise as completed: 1 of 2.
        exercise.onBackPressed()
        list.resume()
        AppRun.idle(500)
        assertTrue(AppRun.texts(screen).contains("1 of 2 exercises completed"))

        rate(finishRoutine())
        val record = Patient.user.routineRecords.last().getAsJsonArray("exerciseRecords").single().asJsonObject
        // The exercise left without a count is recorded with 0 reps and 0 as its maximum.
        assertEquals(listOf("4102", "0", "0"), listOf("exerciseRecordId", "numRepsOrRest", "maxReps").map { record.get(it).asString })
    }
}
