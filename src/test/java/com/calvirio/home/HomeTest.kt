/*
 * Drives the home screen of the seeded patient under Robolectric, shaping each case by editing the
 * backend replacement's store before login. Each test changes the store inside
 * synchronized(store), then calls home(), which adds today's check-ins, logs in and waits until
 * the home tab has loaded, so assertions read a settled screen. The helpers poll with eventually,
 * read to-do lists, dialogs and Compose semantics nodes out of the view tree, and click through
 * them. A store change made after login is seen only once refresh reruns the tabs fragment's
 * resume.
 */
package com.calvirio.home

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.backend.Store
import com.calvirio.education.EpubActivity
import com.calvirio.engagement.CheckInPolicyFragment
import com.calvirio.engagement.CheckInWelcomeFragment
import com.calvirio.network.patient.AlertApi
import com.calvirio.routines.RoutineListActivity
import com.calvirio.surveys.SurveyFragment
import com.calvirio.videovisit.VideoVisitActivity
import com.calvirio.widgets.DonutProgressWidget
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The home screen after a login of the seeded patient, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so each access reads whatever store AppRun.backend holds at that moment instead of
     * one cached at construction.
     */
    private val store: Store get() = AppRun.backend.store()
    private val patient: Store.User get() = store.userByName("jordan.miller")
    /**
     * Computed once per test instance in yyyyMMdd form; it is the suffix of completion keys such
     * as Education-101-<date>.
     */
    private val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
    // ---- one test per job ----

    @Test
    fun homeShowsTheTabsTheFlagsAllowAndBackReturnsToTheHomeTab() {
        // The class check proves login ended on HomeActivity itself, not on a check-in or other
        // screen covering it.
        val home = home()
        assertEquals(HomeActivity::class.java, home.javaClass)
        val tabs = home.findViewById<TabLayout>(R.id.tabsBottomNavigation)
        // Labels come from contentDescription; headerTilesAndTabsFollowThePatient shows that
        // removing the Messaging feature drops the Messages tab from this list.
        assertEquals(listOf("Home", "Stats", "Education", "Messages", "Settings"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.contentDescription.toString() })
        assertTrue(AppRun.texts(home).contains("Education"))

        // Mistake: back on the settings tab goes to the home tab and does not leave the app.
        tabs.getTabAt(4)!!.view.performClick()
        // Lets the tab click and the pager scroll settle before currentItem is read.
        AppRun.idle(1000)
        assertEquals(4, home.findViewById<ViewPager2>(R.id.tabsViewPager).currentItem)
        // A back press is dispatched as ACTION_DOWN followed by ACTION_UP, as a hardware key
        // delivers it.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { home.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        AppRun.idle(500)
        assertEquals(0, home.findViewById<ViewPager2>(R.id.tabsViewPager).currentItem)
        // Not finishing shows the back press was used to switch tabs rather than closing the
        // activity.
        assertFalse(home.isFinishing)
    }

    /** Rule: a tab shown after the home tab (which draws under the toolbar itself) starts below the toolbar, under its title. */
    @Test
    fun tabsAfterHomeStartBelowTheToolbarAndShowTheirTitle() {
        val home = home()
        val tabs = home.findViewById<TabLayout>(R.id.tabsBottomNavigation)
        val toolbar = home.findViewById<View>(R.id.zimmerToolbar)
        // getLocationInWindow fills [x, y], so index 1 is the view's top in window coordinates.
        fun top(id: Int) = IntArray(2).also { home.findViewById<View>(id).getLocationInWindow(it) }[1]
        // Pairs a tab index with the first view inside that tab: 2 is Education and 3 is Messages,
        // by the order asserted in the first test.
        for ((tab, first) in listOf(2 to R.id.educationTabs, 3 to R.id.txtMessageDisclaimer)) {
            // Going back to the home tab first makes every check a switch away from home, the
            // transition the rule is about.
            tabs.getTabAt(0)!!.view.performClick()
            AppRun.idle(500)
            tabs.getTabAt(tab)!!.view.performClick()
            AppRun.idle(2000)
            // The first view's top must be at or below the toolbar's bottom edge, so nothing of
            // the tab is drawn under the toolbar.
            assertTrue("tab $tab", top(first) >= top(R.id.zimmerToolbar) + toolbar.height)
            // A positive width means the title was laid out for this tab and not collapsed to
            // nothing.
            assertTrue("tab $tab", home.findViewById<View>(R.id.toolbarTitle).width > 0)
        }
    }

    @Test
    fun todayListsOpenTheEducationSurveyAndRoutine() {
        val home = home()
        // Counters are the text of each list's collapsing header; the seed gives two readings, one
        // survey and one routine.
        assertEquals("2", counter(home, R.id.tabHomeEducationList))
        assertEquals("1", counter(home, R.id.tabHomeSurveysList))
        assertEquals("1", counter(home, R.id.tabHomeRoutinesList))

        // Mistake: the second reading is not open yet; tapping it opens nothing.
        val education = rows(home, R.id.tabHomeEducationList)
        assertEquals(listOf("Your knee recovery guide", "Walking after surgery"), education.map { rowName(it) })
        // The second reading is locked; after a second of idling, no started activity confirms the
        // tap was ignored.
        education[1].findViewById<View>(R.id.todoListLayout).performClick()
        AppRun.idle(1000)
        assertNull(shadowOf(home).peekNextStartedActivity())

        education[0].findViewById<View>(R.id.todoListLayout).performClick()
        // peekNextStartedActivity looks without consuming, so the nextStartedActivity below still
        // returns the same intent.
        eventually { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(EpubActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Opening a reading records it under Education-<eventId>-<date>; the store is polled
        // because the write may land after the activity starts.
        eventually("reading stored as done") { "Education-101-$today" in patient.completed }

        rows(home, R.id.tabHomeRoutinesList)[0].findViewById<View>(R.id.todoListLayout).performClick()
        // 401 is the seeded routine's id, the same one Patient.routineTick builds its key from;
        // the row passes it as the eventId extra.
        val routine = shadowOf(home).nextStartedActivity
        assertEquals(RoutineListActivity::class.java.name, routine.component!!.className)
        assertEquals(401, routine.getIntExtra("eventId", 0))

        rows(home, R.id.tabHomeSurveysList)[0].findViewById<View>(R.id.todoListLayout).performClick()
        // The survey opens inside the home activity, so success means a visible SurveyFragment and
        // its first question, not a started activity.
        eventually { shown(home, SurveyFragment::class.java) && "How much knee pain did you have today?" in AppRun.texts(home) }
    }

    @Test
    fun dayCountAndAdherenceDonuts() {
        // One of the two readings done before login gives the education donut 1 of 2 = 50%, while
        // surveys and routines stay at 0%.
        synchronized(store) { patient.completed["Education-101-$today"] = System.currentTimeMillis() }
        val home = home()
        val texts = AppRun.texts(home)
        // With the default seed the day tile reads 10 days since surgery; a store change can turn
        // it into a count down, as a later test shows.
        assertTrue(texts.toString(), texts.containsAll(listOf("10", "days since surgery")))
        fun donut(id: Int) = home.findViewById<DonutProgressWidget>(id).text
        eventually { donut(R.id.educationDonut) == "50%" }
        assertEquals(listOf("50%", "0%", "0%"), listOf(donut(R.id.educationDonut), donut(R.id.surveyDonut), donut(R.id.exerciseDonut)))
        // Mistake: a tap on a donut opens its description; a second tap closes it again.
        val description = home.findViewById<TextView>(R.id.myProgressDescription)
        // The first click shows the description, labelled with the donut's topic; the second click
        // hides it again.
        home.findViewById<View>(R.id.educationDonut).performClick()
        assertTrue(description.isShown && description.text == "Education")
        home.findViewById<View>(R.id.educationDonut).performClick()
        assertFalse(description.isShown)
    }

    @Test
    fun baseStationAlertOffersACallToSupportAndCanBeClosed() {
        synchronized(store) {
            // The alert is added to the seed before login so the first fetch already returns it;
            // its type is the base-station case the dialog below describes.
            store.seed.getAsJsonArray("alerts").add(JsonParser.parseString(
                """{"message": "Your base station needs attention.", "type": "Canary_BaseStationSetupIncomplete"}"""))
        }
        val home = home()
        val message = home.findViewById<View>(R.id.tabHomeAlert).findViewById<TextView>(R.id.tabHomeAlertMessage)
        eventually { message.isShown && message.text.toString() == "Your base station needs attention." }

        message.performClick()
        // The dialog's content is Compose, so it counts as ready once its semantics tree holds
        // text, not once views exist.
        eventually { composeTexts(ShadowDialog.getLatestDialog().window!!.decorView).isNotEmpty() }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("Base station", "Your base station is not set up yet.", "Call support"), composeTexts(dialog))
        // Matches the clickable node whose text contains the label; composeClick idles afterwards
        // so the dial intent is recorded.
        composeClick(dialog, "Call support")
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent carries the support number as a tel: URI and only opens the dialer, it
        // does not place the call.
        assertEquals("tel:+1 800 555 0100", dial.data.toString())

        // Mistake: closing the dialog instead of calling dials nothing.
        composeClick(dialog, null)
        AppRun.idle(500)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Null because the dial intent was already consumed above and closing the dialog started
        // nothing new.
        assertNull(shadowOf(home).nextStartedActivity)

        home.findViewById<View>(R.id.tabHomeAlert).findViewById<View>(R.id.tabHomeAlertClose).performClick()
        assertFalse(home.findViewById<View>(R.id.tabHomeAlert).isShown)
        // AlertApi.dismissed is read straight from the API class as the record that closing the
        // banner reported the dismissal.
        assertTrue(AlertApi.dismissed)
    }

    @Test
    fun videoVisitBannersAndComingUpList() {
        val now = LocalDateTime.now()
        // Five minutes ahead keeps the visit inside the join window; if that crosses midnight,
        // e.g. 23:57 + 5 = 00:02 the next day, it falls back to five minutes ago, 23:52, so the
        // visit stays today.
        val soon = now.plusMinutes(5).takeIf { it.toLocalDate() == now.toLocalDate() } ?: now.minusMinutes(5)
        val tomorrow = now.toLocalDate().plusDays(1).atTime(12, 0)
        // Replaces the seeded visits with these three; the check below expects two children in the
        // visits group once the tab has loaded.
        visits(801 to soon, 802 to tomorrow, 803 to now.plusDays(7))
        val home = home()
        eventually { home.findViewById<ViewGroup>(R.id.tabHomeVideoVisits).childCount == 2 }
        val texts = AppRun.texts(home)
        // The date part uses the pattern MMMM d: full month name, then the day number without
        // padding.
        assertTrue(texts.toString(), texts.contains("Dr. Alex Rivera") && texts.contains("Video visit on " + tomorrow.format(DateTimeFormatter.ofPattern("MMMM d"))))
        assertTrue(texts.toString(), texts.any { it.startsWith("Video visit with Dr. Alex Rivera tomorrow at 12:00") })

        // Mistake: the tomorrow banner closed by hand stays closed when the tab comes back.
        val banner = home.findViewById<View>(R.id.tabHomeVideoAlert)
        banner.findViewById<View>(R.id.tabHomeAlertClose).performClick()
        assertFalse(banner.isShown)
        // refresh reruns the tab's resume; the banner still hidden afterwards shows the dismissal
        // outlasts a reload.
        refresh(home)
        assertFalse(banner.isShown)

        val join = home.findViewById<View>(R.id.tabHomeVideoEventJoinButton)
        // The today visit starts at most five minutes away, inside the ten-minute join window, so
        // the join button shows.
        assertTrue("join within ten minutes", join.isShown)
        join.performClick()
        assertEquals(VideoVisitActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutCarePlanThePanelOffersTheNotificationSettings() {
        // A null protocolId is the no-care-plan case: the protocol group hides and the no-protocol
        // panel takes its place.
        synchronized(store) { patient.protocolId = null }
        val notifications = shadowOf(AppRun.app.getSystemService(android.app.NotificationManager::class.java))
        // Notifications off is the state in which the panel offers the Enable button.
        notifications.setNotificationsEnabled(false)
        val home = home()
        assertFalse(home.findViewById<View>(R.id.protocolAssignedGroup).isShown)
        val panel = home.findViewById<View>(R.id.noProtocolAssigned)
        eventually { composeTexts(panel).isNotEmpty() }
        assertEquals(listOf("No care plan assigned yet", "Turn on notifications to hear when your care plan is ready.", "Enable"),
            composeTexts(panel))

        composeClick(panel, "Enable")
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(home).nextStartedActivity.action)
        notifications.setNotificationsEnabled(true)
        // After notifications are turned on, refresh lets the panel re-read the setting; the
        // Enable button goes and the text changes.
        refresh(home)
        assertEquals(listOf("No care plan assigned yet", "You will get a notification when your care plan is ready."), composeTexts(panel))
    }

    // ---- rules the jobs rest on ----

    @Test
    fun routineRowLocksForAnHourAfterTheLastRoutineIsDone() {
        val evening = "Exercises-402-$today"
        synchronized(store) {
            store.seed.getAsJsonArray("todos").add(JsonParser.parseString(
                """{"eventType": "EventType_Exercises", "eventId": 402, "eventName": "Evening knee exercises", "time": "18:00:00", "sequence": 2}"""))
            patient.completed[evening] = System.currentTimeMillis() - 59 * 60000
        }
        val home = home()
        val first = rows(home, R.id.tabHomeRoutinesList)[0]
        assertTrue(first.findViewById<View>(R.id.imgLock).isShown)
        first.findViewById<View>(R.id.todoListLayout).performClick()
        assertEquals(listOf("Take a break", "Today is a rest day. Your next routine is coming up.", "OK"), dialogTexts())
        // The locked row shows the rest dialog and starts no routine screen.
        assertNull(shadowOf(home).nextStartedActivity)

        synchronized(store) { patient.completed[evening] = System.currentTimeMillis() - 61 * 60000 }
        refresh(home)
        // rows is called again after refresh because the list was rebuilt and the old row views
        // may be stale.
        rows(home, R.id.tabHomeRoutinesList)[0].findViewById<View>(R.id.todoListLayout).performClick()
        assertEquals(RoutineListActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun todoSectionsShowPausedDoneAndFinishedDays() {
        synchronized(store) {
            // Routines paused, both readings done and every survey to-do removed give one case for
            // each list's empty or finished state.
            patient.routinesPaused = true
            listOf(101, 102).forEach { patient.completed["Education-$it-$today"] = System.currentTimeMillis() }
            store.seed.getAsJsonArray("todos").removeAll { it.asJsonObject.get("eventType").asString == "EventType_Survey" }
        }
        val home = home()
        // rows() is called only to expand the list; the status is read from the list's empty-state
        // text.
        fun status(list: Int) = rows(home, list).let { home.findViewById<View>(list).findViewById<TextView>(R.id.emptyStateText).text.toString() }
        assertEquals("Exercises are paused", status(R.id.tabHomeRoutinesList))
        assertEquals("No more surveys", status(R.id.tabHomeSurveysList))
        val education = home.findViewById<View>(R.id.tabHomeEducationList)
        // With both readings done the complete marker shows, yet the done readings are still
        // listed as rows.
        assertTrue(education.findViewById<View>(R.id.collapsingMenuCounterComplete).isShown)
        assertEquals(listOf("Your knee recovery guide", "Walking after surgery"), rows(home, R.id.tabHomeEducationList).map { rowName(it) })
    }

    @Test
    fun headerTilesAndTabsFollowThePatient() {
        synchronized(store) {
            // An offset of 1 puts surgery one day ahead, so the tile counts down and the
            // pre-surgery rules apply.
            patient.surgeryDayOffset = 1
            patient.features.remove("Messaging")
        }
        val home = home()
        val texts = AppRun.texts(home)
        assertTrue(texts.toString(), texts.containsAll(listOf("1", "day until surgery")))
        assertFalse("no ad-hoc pain rating before surgery", home.findViewById<View>(R.id.tabHomePainRatingView).isShown)
        val tabs = home.findViewById<TabLayout>(R.id.tabsBottomNavigation)
        assertEquals(listOf("Home", "Stats", "Education", "Settings"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.contentDescription.toString() })
    }

    @Test
    fun painTileLocksAfterTheDaysCheckIns() {
        // Three check-ins today use up the day's check-ins, so the pain tile answers with a dialog
        // instead of opening a check-in fragment.
        val home = home(checkInsToday = 3)
        home.findViewById<View>(R.id.tabHomePainRatingView).performClick()
        AppRun.idle(1000)
        assertEquals(listOf("Pain rating", "The pain rating is not available right now.", "OK"), dialogTexts())
        assertFalse(shown(home, CheckInPolicyFragment::class.java) || shown(home, CheckInWelcomeFragment::class.java))
    }

    @Test
    fun readingWithoutDocumentCanBeMarkedDone() {
        synchronized(store) {
            store.seed.add("todos", JsonArray().apply {
                add(JsonParser.parseString("""{"eventType": "EventType_Education", "eventId": 109, "eventName": "Leaflet from the clinic", "time": "07:00:00", "sequence": 0}"""))
                addAll(store.seed.getAsJsonArray("todos"))
            })
        }
        val home = home()
        rows(home, R.id.tabHomeEducationList)[0].findViewById<View>(R.id.todoListLayout).performClick()
        // dialogTexts() is null while no dialog shows, hence the safe call while polling.
        eventually { dialogTexts()?.firstOrNull() == "Sorry" }
        assertEquals(listOf("Sorry", "This document could not be opened.", "OK"), dialogTexts())
        assertNull(shadowOf(home).nextStartedActivity)
        // Confirming the error dialog is what marks the reading done, checked by polling the store
        // below.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txtDialogYes).performClick()
        eventually("marked done") { "Education-109-$today" in patient.completed }
    }

    // ---- helpers ----

    /** Logs the patient in after a check-in earlier today (pain 3), so no check-in covers the home tab. */
    private fun home(checkInsToday: Int = 1): Activity {
        // Each check-in is stamped now at whole seconds with pain 3; the default single one keeps
        // the check-in off the home tab.
        synchronized(store) { repeat(checkInsToday) { patient.checkins.add(Store.Checkin(LocalDateTime.now().withNano(0), 3)) } }
        // Loaded means the no-protocol panel shows, or the day count and the education counter
        // both have text; the two branches cover patients with and without a care plan.
        return AppRun.loginAsPatient().also { home ->
            eventually("home tab loaded") { home.findViewById<View>(R.id.noProtocolAssigned)?.isShown == true ||
                home.findViewById<TextView>(R.id.homeTabDayCount)?.text?.isNotEmpty() == true && counter(home, R.id.tabHomeEducationList).isNotEmpty() }
        }
    }

    private fun eventually(message: String = "", check: () -> Boolean) {
        // Idles up to 8000 ms until check holds, then asserts check once more, so a timeout fails
        // with message instead of passing.
        AppRun.idle(8000, check)
        assertTrue(message, check())
    }

    private fun visits(vararg startAt: Pair<Int, LocalDateTime>) = synchronized(store) {
        // The first seeded visit is the template; each pair gets a deep copy with its own id and
        // start time, and the whole videoVisits array is replaced.
        val seeded = store.seed.getAsJsonArray("videoVisits")[0].asJsonObject
        store.seed.add("videoVisits", JsonArray().apply {
            startAt.forEach { (id, at) ->
                add(seeded.deepCopy().apply {
                    addProperty("videoVisitId", id)
                    // startEpoch is epoch milliseconds of the local time in the system default
                    // zone.
                    addProperty("startEpoch", at.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli())
                })
            }
        })
    }

    /**
     * Null when the latest dialog is not showing, which lets callers poll for a dialog to appear.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog().takeIf { it.isShowing }?.let { AppRun.visibleTexts(it.window!!.decorView) }

    /** Reruns the home tab's resume, as screens closing over the tabs do; the to-do list refetches after a second. */
    private fun refresh(home: Activity) {
        // Waits more than a second before the resume so the refetch gap has passed, then 3000 ms
        // for the fetch and redraw.
        AppRun.idle(1100)
        (home as FragmentActivity).supportFragmentManager.findFragmentByTag("TabsFragment")!!.onResume()
        AppRun.idle(3000)
    }

    private fun counter(home: Activity, list: Int) =
        home.findViewById<View>(list).findViewById<TextView>(R.id.collapsingMenuCounter).text.toString()

    /** Expands a to-do list and returns its rows. */
    private fun rows(home: Activity, list: Int): List<View> {
        val view = home.findViewById<View>(list)
        val rows = view.findViewById<ViewGroup>(R.id.collapsingMenuListView)
        // The header click toggles the list, so it is clicked only when the rows are hidden; a
        // second rows() call keeps the list open.
        if (!rows.isShown) view.findViewById<View>(R.id.collapsingMenuContainer).performClick()
        AppRun.idle(300)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
    }

    private fun rowName(row: View) = row.findViewById<TextView>(R.id.txtEventName).text.toString()

    private fun shown(home: Activity, type: Class<*>) =
        (home as FragmentActivity).supportFragmentManager.fragments.any { type.isInstance(it) && it.isVisible }

    /**
     * A Compose host implements ViewRootForTest and yields its merged semantics nodes; other
     * ViewGroups recurse into their children and leaf views give none.
     */
    private fun composeNodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        is ViewGroup -> (0 until view.childCount).flatMap { composeNodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Joins the node's Text entries, or gives an empty string when it has none.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") ?: ""

    private fun composeTexts(view: View) = composeNodes(view).map { it.text() }.filter { it.isNotBlank() }

    /** Clicks the Compose node showing [text], or the one without text (a close icon) for null. */
    private fun composeClick(view: View, text: String?) {
        // The first clickable node whose text contains text, or with empty text for null; first
        // throws NoSuchElementException when no node matches.
        composeNodes(view).first { it.config.getOrNull(SemanticsActions.OnClick) != null && (text?.let { t -> t in it.text() } ?: it.text().isEmpty()) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the click's effects, such as started intents or a closing dialog, land before the
        // caller checks them.
        AppRun.idle(300)
    }
}
