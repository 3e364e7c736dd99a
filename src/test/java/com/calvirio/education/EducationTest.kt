/*
 * Tests the home screen's Education tab under Robolectric: the before and after surgery lists, the
 * e-book reader, the robotic surgery videos, the help dialog and the placeholder for a patient
 * without protocol. Patient supplies the home screen, optionally after a change to the patient's
 * data, the backend store and dialog helpers; educationTab switches the bottom bar to Education
 * and waits for the list. tapRow taps a row and returns the intent it started, which a test may
 * launch. The reader's pages and links are checked by calling its WebViewClient directly with a
 * built request.
 */
package com.calvirio.education

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.VideoView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.routines.FullScreenVideoActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class EducationTest {
    /**
     * The current test's application, read on each use.
     */
    private val app get() = AppRun.app

    /** Home, then the Education tab of the bottom bar, until its list shows. */
    private fun educationTab(home: Activity = Patient.home()): Activity {
        home.findViewById<TabLayout>(R.id.tabsBottomNavigation).getTabAt(2)!!.view.performClick()
        // A missing list counts as zero rows, since ?: binds tighter than >.
        AppRun.idle(5000) { shownList(home)?.childCount ?: 0 > 0 }
        return home
    }

    private fun shownList(screen: Activity): RecyclerView? {
        // Only shown views are searched, so a hidden list with the same id is skipped and the
        // first shown match, depth first, is returned.
        fun find(v: View): RecyclerView? = when {
            !v.isShown -> null
            v is RecyclerView && v.id == R.id.educationRecyclerView -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(screen.window.decorView)
    }

    /** Taps the list's row at [position] (0 is the header) and waits until a screen opens or a dialog shows. */
    private fun tapRow(home: Activity, position: Int): Intent? {
        // The dialog showing before the tap, so a new one can be told apart by identity.
        val before = ShadowDialog.getLatestDialog()
        shownList(home)!!.getChildAt(position).performClick()
        // Started activities are read from the application, so a start from any context counts;
        // the wait ends on a start or a new dialog.
        AppRun.idle(8000) { shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() !== before }
        // Pops the started intent, or returns null when the tap only opened a dialog.
        return shadowOf(app).nextStartedActivity
    }

    /** A page request as the WebView makes it. */
    private fun request(url: String) = object : WebResourceRequest {
        // A main-frame GET with a user gesture and no headers, as a tap on a link makes.
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** What the reader's WebView gets when it asks for [url]. */
    private fun WebView.fetch(url: String): String? =
        shadowOf(this).webViewClient.shouldInterceptRequest(this, request(url))?.data?.use { it.readBytes().decodeToString() }

    @Test
    fun listsEducationBeforeAndAfterSurgeryByDay() {
        val home = educationTab()
        var texts = AppRun.texts(home)
        // Before surgery: the countdown label, day -7 and that day's e-book, without the
        // after-surgery one.
        assertTrue(texts.toString(), texts.containsAll(listOf("days until surgery", "-7", "Your knee recovery guide")))
        assertFalse(texts.contains("Walking after surgery"))

        // A tap on the list's header opens nothing.
        shownList(home)!!.getChildAt(0).performClick()
        AppRun.idle()
        // The header tap started nothing; nextStartedActivity also empties the queue.
        assertNull(shadowOf(app).nextStartedActivity)

        // Switching to after surgery swaps the label, the day's sign and the items.
        home.findViewById<View>(R.id.txtPostSurgery).performClick()
        AppRun.idle(500)
        texts = AppRun.texts(home)
        assertTrue(texts.toString(), texts.containsAll(listOf("days since surgery", "+1", "Walking after surgery")))
        assertFalse(texts.contains("Your knee recovery guide"))
    }

    @Test
    fun readsAnEbookFromTheList() {
        val home = educationTab()
        // Row 1 is the first item below the header; its intent is launched as the system would.
        val reader = AppRun.launch(tapRow(home, 1)!!)
        assertEquals(EpubActivity::class.java, reader.javaClass)
        val web = reader.findViewById<WebView>(R.id.epubWebview)
        // The page is read through the reader's client, so the content is what the reader itself
        // serves for its last loaded URL.
        val page = web.fetch(shadowOf(web).lastLoadedUrl)!!
        assertTrue(page, page.contains("<h1>Your knee recovery guide</h1>") && page.contains("use ice for 20 minutes"))

        // A link to another site in the book opens in the browser, not in the reader.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://example.org/more")))
        // Returning true means the reader did not load the link; the started intent carries it.
        assertEquals(Uri.parse("https://example.org/more"), shadowOf(reader).nextStartedActivity.data)
    }

    @Test
    fun roboticSurgeryTabPlaysItsVideo() {
        val home = educationTab()
        home.findViewById<View>(R.id.txtRosa).performClick()
        // Waits until the video list has a row.
        AppRun.idle(3000) { home.findViewById<RecyclerView>(R.id.videoRecyclerView).childCount > 0 }
        assertTrue(AppRun.texts(home).contains("How robotic knee surgery works"))

        // Opening the wrong section closes again with a second tap.
        val header = home.findViewById<View>(R.id.txtBeforeSurgeryHeader)
        // A tap on a header toggles its section open and closed.
        header.performClick()
        assertTrue(home.findViewById<View>(R.id.txtBeforeSurgery).isShown)
        header.performClick()
        assertFalse(home.findViewById<View>(R.id.txtBeforeSurgery).isShown)

        home.findViewById<RecyclerView>(R.id.videoRecyclerView).getChildAt(0).performClick()
        val player = AppRun.nextActivity(home)
        val video = player.findViewById<VideoView>(R.id.rosaMediaView)
        AppRun.idle(5000) { video.isShown }
        player.findViewById<View>(R.id.imgPlay).performClick()
        // Play starts the VideoView and hides the thumbnail; pause pauses it and brings back the
        // play overlay.
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        assertFalse(player.findViewById<View>(R.id.imgThumbNail).isShown)
        player.findViewById<View>(R.id.imgPause).performClick()
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
        assertTrue(player.findViewById<View>(R.id.imgPlayVideo).isShown)

        player.findViewById<View>(R.id.imgFullScreen).performClick()
        // Full screen opens a new screen playing the same URI, already started.
        val full = AppRun.nextActivity(player)
        assertEquals(FullScreenVideoActivity::class.java, full.javaClass)
        val fullVideo = shadowOf(full.findViewById<VideoView>(R.id.videoView))
        assertEquals(shadowOf(video).videoURIString, fullVideo.videoURIString)
        assertEquals(ShadowVideoView.START, fullVideo.currentVideoState)
    }

    @Test
    fun helpAndThePlaceholderForAPatientWithoutProtocol() {
        // The patient's protocol is cleared before home opens.
        val home = Patient.home { protocolId = null }
        home.findViewById<TabLayout>(R.id.tabsBottomNavigation).getTabAt(2)!!.view.performClick()
        // The Compose placeholder shows in place of the scrolling education content.
        AppRun.idle(5000) { home.findViewById<ComposeView>(R.id.educationCompose)?.isShown == true }
        val placeholder = home.findViewById<ComposeView>(R.id.educationCompose)
        assertFalse(home.findViewById<View>(R.id.svEducation).isShown)
        assertTrue(composeTexts(placeholder).contains(home.getString(R.string.home_no_education)))

        // Help tapped by mistake closes with OK and leaves the tab as it was.
        val help = Patient.dialogAfter { home.findViewById<View>(R.id.toolbarHelpIcon).performClick() }
        // The help dialog's texts in order: title, content and the OK button.
        assertEquals(listOf("About education", home.getString(R.string.rosa_help_content), "OK"), help)
        // The dialog's yes button, labelled OK here, closes it.
        Patient.tapInDialog(R.id.txtDialogYes)
        assertTrue(placeholder.isShown)
    }

    /** Texts a Compose view shows. */
    private fun composeTexts(view: ComposeView): List<String> {
        // Parent text first, then its children's, depth first over the unmerged tree, so texts
        // inside merged nodes are listed one by one.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        // The ComposeView's first child is its Compose root, which exposes the semantics owner.
        return texts((view.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
    }

    @Test
    fun ebooksOpenFromTheCacheAndAMissingOneShowsADialog() {
        val home = educationTab()
        // The backend's file map; removing its keys below makes those e-books unavailable.
        val files = Patient.store.files
        val missing = listOf("knee-recovery-guide.epub", "walking-after-surgery.epub")
        // The first opening leaves a copy of the book on the phone.
        assertEquals(EpubActivity::class.java.name, tapRow(home, 1)!!.component!!.className)
        // Changed under the store's lock, since the backend reads the map while serving.
        synchronized(Patient.store) { files.keys.removeAll(missing) }
        // Read before: it opens again from the phone's copy.
        assertEquals(EpubActivity::class.java.name, tapRow(home, 1)!!.component!!.className)

        // After surgery, row 1 is the e-book never opened, so no copy is on the phone.
        home.findViewById<View>(R.id.txtPostSurgery).performClick()
        AppRun.idle(500)
        // No screen starts; the Sorry dialog reports a system issue.
        val sorry = Patient.dialogAfter { assertNull(tapRow(home, 1)) }
        assertEquals(listOf("Sorry", home.getString(R.string.gen_error_system_issue), "OK"), sorry)
    }

    @Test
    fun sameDayItemsShowTheirDayOnceAndAnEmptyHalfSaysSo() {
        // The first event of the first protocol in the backend's seed data.
        val event = Patient.store.seed.getAsJsonArray("protocols")[0].asJsonObject.getAsJsonArray("events")[0].asJsonObject
        // Both e-books on the day after surgery, none before.
        val home = educationTab(Patient.home { event.addProperty("day", 1) })
        // With nothing before surgery, the empty-half text shows.
        assertTrue(AppRun.texts(home).contains(home.getString(R.string.education_no_pre)))

        home.findViewById<View>(R.id.txtPostSurgery).performClick()
        AppRun.idle(500)
        val rows = shownList(home)!!
        // Rows 1 and 2 are both on day +1; the day label shows only on the first.
        val days = (1..2).map { rows.getChildAt(it).findViewById<View>(R.id.educationListDay) }
        assertEquals(listOf(true, false), days.map { it.isShown })
        assertTrue(AppRun.texts(home).containsAll(listOf("+1", "Your knee recovery guide", "Walking after surgery")))
    }
}
