/*
 * Exercises the home screen's Messages tab for patient 1001 against the in-process backend's
 * store. It covers the disclaimer sign-off, reading the thread, sending text, photo and video,
 * viewing received media, the care-team and help dialogs, and paging a long thread. messagesTab
 * first writes the disclaimer sign-off into the store or removes it, then logs in through
 * Tabs.open, so the tab always opens in a known state. The backend's threads use the same store,
 * so the tests read and change it inside synchronized(store). Camera steps go through CameraRun,
 * which answers permission requests and hands the camera screen's result back.
 */
package com.calvirio.messages

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.routines.FullScreenVideoActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * Fetched again on every access, so each test reads the store of the backend that is running
     * now.
     */
    private val store get() = AppRun.backend.store()
    private val patient get() = store.user(1001)
    /**
     * Key of the messaging disclaimer in the user's signOffs map; whether the key is present
     * decides whether the tab shows the disclaimer or the thread.
     */
    private val disclaimer = "UserPolicy_Messaging_Disclaimer"
    /** Logs in and taps the Messages tab; the messaging disclaimer is signed off unless [signed] is false. */
    private fun messagesTab(signed: Boolean = true): Activity {
        synchronized(store) {
            // putIfAbsent keeps any sign-off already there instead of replacing it; a new one is
            // written with both optOut and dismissed set to false.
            if (signed) patient.signOffs.putIfAbsent(disclaimer, JsonObject().apply { addProperty("optOut", false); addProperty("dismissed", false) })
            else patient.signOffs.remove(disclaimer)
        }
        val home = Tabs.open(R.string.messages)
        // With the sign-off, the tab is ready once the thread has visible texts; without it, once
        // the disclaimer container shows. Both cases wait up to 5 seconds.
        AppRun.idle(5000) { if (signed) thread(home).isNotEmpty() else shown(home, R.id.messagesDisclaimerContainer) }
        return home
    }

    private fun tab(home: Activity, description: Int) = Tabs.select(home, description)

    /**
     * Flattens the fragment tree depth-first, each fragment followed by everything under its child
     * manager. A fragment nested in another fragment would be missed by looking only at the
     * activity's own manager.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /**
     * The ?. with == true makes a view that does not exist count as not shown instead of throwing.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id)?.isShown == true

    private fun thread(a: Activity) = AppRun.visibleTexts(a.findViewById(R.id.rvMessages))

    /**
     * Only the rows the RecyclerView has laid out as children, not every item its adapter holds.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.rvMessages).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * The patient's own messages as stored, in store order. filter makes a new list under the
     * lock, so later reads do not race the backend's writes.
     */
    private fun mine() = synchronized(store) { store.messages.filter { it["patientId"].asInt == 1001 && it["fromId"].asInt == 1001 } }

    private fun send(home: Activity, text: String) {
        home.findViewById<EditText>(R.id.msgEntryET).setText(text)
        home.findViewById<View>(R.id.imgSend).performClick()
    }

    /** The texts of the dialogs on the screen. */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { AppRun.visibleTexts(it.window!!.decorView) }

    @Test
    fun acceptTheDisclaimer() {
        val home = messagesTab(signed = false)
        val text = "Messages are not for emergencies. In an emergency, call your local emergency number."
        AppRun.idle(3000) { text in AppRun.texts(home) }
        assertTrue(AppRun.texts(home).toString(), text in AppRun.texts(home))
        // Continue without ticking the box: the disclaimer goes away for now, nothing is signed, and it is back on the next visit.
        home.findViewById<View>(R.id.btnMessageDisclaimer).performClick()
        // The message home replaces the disclaimer at once.
        assertTrue(shown(home, R.id.messageHomeContainer))
        // Switching to another tab and back reloads Messages, which is how the next visit is
        // simulated.
        tab(home, R.string.settings)
        tab(home, R.string.messages)
        AppRun.idle(3000) { shown(home, R.id.messagesDisclaimerContainer) }
        // Without the tick, nothing was written to the store.
        assertFalse(patient.signOffs.containsKey(disclaimer))

        // The tick is made by tapping the row around the checkbox, which toggles the box.
        home.findViewById<View>(R.id.rlCheckMessage).performClick()
        assertTrue(home.findViewById<CheckBox>(R.id.checkboxMessage).isChecked)
        home.findViewById<View>(R.id.btnMessageDisclaimer).performClick()
        // The sign-off reaches the store through the backend in the background, so the test waits
        // for it and reads it under the lock.
        AppRun.idle(3000) { synchronized(store) { patient.signOffs.containsKey(disclaimer) } }
        assertTrue(patient.signOffs.containsKey(disclaimer))
        tab(home, R.string.settings)
        tab(home, R.string.messages)
        AppRun.idle(1000)
        assertTrue(shown(home, R.id.messageHomeContainer) && !shown(home, R.id.messagesDisclaimerContainer))
    }

    @Test
    fun readTheThread() {
        val home = messagesTab()
        val texts = thread(home)
        // Newest first from the bottom: the clinicians' rows name the sender, the patient's own row does not.
        assertTrue(texts.toString(), texts.containsAll(listOf("Remember to do your exercises today.", "Thank you! The first days went well.",
            "Welcome to your recovery program. Message us here with any questions.")))
        // Rows are keyed by their first visible text, the message body; a row's last visible text
        // is its sender and time line.
        val rows = rows(home).associateBy { AppRun.visibleTexts(it).first() }
        val time = { row: String -> AppRun.visibleTexts(rows.getValue(row)).last() }
        // A clinician row's last line starts with the sender's name and a comma.
        assertTrue(time("Remember to do your exercises today.").startsWith("Sam Lee, "))
        assertTrue(time("Welcome to your recovery program. Message us here with any questions.").startsWith("Alex Rivera, "))
        assertFalse(time("Thank you! The first days went well.").contains("Jordan"))
        assertNotNull(rows.getValue("Remember to do your exercises today.").findViewById<View>(R.id.itemMessageAvatar))
        // The patient's own row has no avatar view at all, so findViewById returns null instead of
        // a hidden view.
        assertEquals(null, rows.getValue("Thank you! The first days went well.").findViewById<View>(R.id.itemMessageAvatar))
    }

    @Test
    fun sendAText() {
        val home = messagesTab()
        val before = mine().size
        // An empty message is not sent.
        send(home, "   ")
        AppRun.idle(1000)
        assertEquals(before, mine().size)

        send(home, "My knee feels better today.")
        AppRun.idle(5000) { "My knee feels better today." in thread(home) }
        // The newest of the patient's stored messages is the one just sent, with the text
        // unchanged.
        assertEquals("My knee feels better today.", mine().last()["message"].asString)
        assertTrue(thread(home).contains("My knee feels better today."))
        // The entry field is emptied after a successful send.
        assertEquals("", home.findViewById<EditText>(R.id.msgEntryET).text.toString())
    }

    @Test
    fun sendAPhoto() {
        val home = messagesTab()
        val before = mine().size
        home.findViewById<View>(R.id.imgMessage).performClick()
        // The attach tap asks for permissions first; allow grants what was last requested and
        // reports the result back to the screen.
        CameraRun.allow(home)
        // Cancel in the camera: nothing is attached and nothing can be sent.
        CameraRun.camera(home) { it.findViewById<View>(R.id.txtCancel).performClick() }
        // No attachment bar after a cancel.
        assertFalse(shown(home, R.id.rlMsgPhotoDone))

        // The second attach needs no allow, since the permissions granted earlier still hold.
        home.findViewById<View>(R.id.imgMessage).performClick()
        CameraRun.camera(home) { it.findViewById<View>(R.id.cameraCapture).performClick() }
        assertTrue(shown(home, R.id.rlMsgPhotoDone))
        // The thumbnail opens the full-size preview.
        home.findViewById<View>(R.id.imgMsgPhotoDone).performClick()
        val preview = AppRun.nextActivity(home)
        assertNotNull(preview.findViewById<ImageView>(R.id.previewImageIV).drawable)
        // Cancel in the preview only closes the preview; the photo stays attached for sending.
        preview.findViewById<View>(R.id.txtPreviewCancel).performClick()

        home.findViewById<View>(R.id.imgSend).performClick()
        // The upload and the message post run in the background, so the test waits up to 8 seconds
        // for a new stored message.
        AppRun.idle(8000) { mine().size > before }
        val sent = mine().last()
        assertTrue(sent.toString(), sent["mediaContentType"].asString == "image/jpeg")
        // The media URL's last path segment must be one of the store's asset values, which shows
        // the upload reached the backend.
        val asset = sent["mediaUrl"].asString.substringAfterLast("/")
        assertTrue(store.assets.containsValue(asset))
        // Sending clears the attachment bar.
        assertFalse(shown(home, R.id.rlMsgPhotoDone))
    }

    @Test
    fun sendAVideo() {
        val home = messagesTab()
        home.findViewById<View>(R.id.imgMessage).performClick()
        CameraRun.allow(home)
        CameraRun.camera(home) { camera ->
            camera.findViewById<View>(R.id.cameraModeRight).performClick()
            CameraRun.allow(camera)
            val record = camera.findViewById<View>(R.id.cameraCapture)
            // The first tap on capture starts recording and the second stops it. In between,
            // preview_video.mp4 in the camera screen's cache gets a stored exercise video's bytes
            // and the metadata the media framework reads.
            record.performClick()
            CameraRun.recorded(File(camera.cacheDir, "preview_video.mp4"), synchronized(store) { store.files["ankle-pumps.mp4"]!!.bytes() })
            record.performClick()
        }
        assertTrue(shown(home, R.id.rlMsgPhotoDone) && shown(home, R.id.imgPreviewVideoIV))
        // The play button previews the recording full screen.
        home.findViewById<View>(R.id.imgPreviewVideoIV).performClick()
        // nextStartedActivity takes the intent off the queue, so later checks on home do not see
        // the full-screen player.
        assertEquals(FullScreenVideoActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Asset keys before the send; the one key added afterwards identifies this upload.
        val assets = synchronized(store) { store.assets.keys.toSet() }
        home.findViewById<View>(R.id.imgSend).performClick()
        AppRun.idle(8000) { synchronized(store) { store.assets.size > assets.size } }
        // The thread then downloads it back as the attachment of the next message, which the framework reads too.
        val messageId = synchronized(store) { (store.assets.keys - assets).single() } + 1
        // null bytes means the file is left to the app to write; only its metadata and frame are
        // registered.
        CameraRun.recorded(File(home.cacheDir, "attachment$messageId.mp4"), null)
        // A row showing the playback overlay means the downloaded attachment was read as a video.
        AppRun.idle(8000) { rows(home).any { it.findViewById<View>(R.id.itemMessagePlaybackOverlay).isShown } }
        assertEquals(messageId, mine().last()["messageId"].asInt)
        assertEquals("video/mp4", mine().last()["mediaContentType"].asString)
        assertTrue(rows(home).any { it.findViewById<View>(R.id.itemMessagePlaybackOverlay).isShown })
    }

    @Test
    fun viewReceivedMedia() {
        // A message from sender 602 with no text and an image asset, timestamped now, is added
        // before login so the first page holds it.
        synchronized(store) { store.addMessage(1001, 602, "", "heel-slides.png", LocalDateTime.now()) }
        val home = messagesTab()
        // single requires exactly one laid-out row with a visible thumbnail.
        val thumbnail = rows(home).map { it.findViewById<ImageView>(R.id.itemMessageThumbnail) }.single { it.isShown }
        // The thumbnail takes taps only once the app has set its click listener, so the test waits
        // for that before checking size and tapping.
        AppRun.idle(5000) { thumbnail.hasOnClickListeners() }
        assertTrue(thumbnail.width > 0 && thumbnail.height > 0)
        thumbnail.performClick()
        AppRun.idle(1000)
        // The media viewer is found by type anywhere in the fragment tree; single fails if there
        // are none or more than one.
        val media = fragments((home as FragmentActivity).supportFragmentManager).filterIsInstance<MessageMediaFragment>().single()
        // The image arrives in the background, so the test waits up to 3 seconds for a drawable.
        AppRun.idle(3000) { media.view?.findViewById<ImageView>(R.id.messageMediaImage)?.drawable != null }
        assertTrue(media.requireView().findViewById<View>(R.id.messageMediaImage).isShown)
        assertNotNull(media.requireView().findViewById<ImageView>(R.id.messageMediaImage).drawable)
    }

    @Test
    fun seeTheCareTeam() {
        val home = messagesTab()
        home.findViewById<View>(R.id.toolbarStartIcon).performClick()
        AppRun.idle(3000) { "Sam Lee, PT" in dialogTexts() }
        // The care-team dialog is the newest showing dialog with a close button.
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.txtClose) != null }
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf("Dr. Alex Rivera, MD", "Sam Lee, PT")))
        dialog.findViewById<View>(R.id.txtClose).performClick()
        // Close dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun help() {
        val home = messagesTab()
        home.findViewById<View>(R.id.toolbarHelpIcon).performClick()
        // The wait ends once the showing dialogs hold more than two texts; the disclaimer text
        // must then be among them.
        AppRun.idle(3000) { dialogTexts().size > 2 }
        assertTrue(dialogTexts().toString(), "Messages are not for emergencies. In an emergency, call your local emergency number." in dialogTexts())
    }

    @Test
    fun aLongThreadLoadsOlderPagesWhileScrolling() {
        // 25 more clinician notes, newer than the seeded messages: 28 in all, over two pages of 20.
        synchronized(store) { (1..25).forEach { store.addMessage(1001, 601, "Note $it", null, LocalDateTime.now().minusMinutes(10L + it)) } }
        val home = messagesTab()
        val rv = home.findViewById<RecyclerView>(R.id.rvMessages)
        val adapter = rv.adapter as MessagesAdapter
        // Only the first page of 20 is loaded when the tab opens.
        assertEquals(20, adapter.itemCount)
        // The person scrolls up to the oldest message shown, until no more load.
        AppRun.idle(8000) { rv.scrollToPosition(adapter.itemCount - 1); adapter.itemCount == 28 }
        // After both pages the list runs newest first from index 0: Note 1 to Note 25, then the
        // three seeded messages, ending with the oldest.
        val messages = adapter.currentList!!.map { it.message }
        assertEquals((1..25).map { "Note $it" }, messages.take(25))
        assertEquals("Welcome to your recovery program. Message us here with any questions.", messages.last())
        // 28 distinct ids show the second page repeated nothing from the first.
        assertEquals(28, adapter.currentList!!.map { it.messageId }.distinct().size)
    }
}
