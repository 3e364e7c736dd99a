package com.calvirio.stats

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.backend.Store
import com.calvirio.home.HomeActivity
import com.calvirio.home.TabsFragment
import com.calvirio.stats.compose.graph.DateRange
import com.calvirio.utils.DateHelper
import com.google.android.gms.fitness.FitStepStore
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    private val store get() = AppRun.backend.store()

    @Before
    fun noStepsOnThePhone() = FitStepStore.clear()

    private fun millis(day: LocalDate) = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** The phone counted [steps] steps in the morning of [day]. */
    private fun walk(day: LocalDate, steps: Int) = FitStepStore.put(millis(day) + 9 * 3600_000, millis(day) + 10 * 3600_000, steps)

    /** Types the credentials on the login screen reached from the welcome screen and taps Log in. */
    private fun logIn(user: String, secret: String): Activity {
        val welcome = AppRun.launchApp()
        welcome.findViewById<View>(R.id.btnLogIn).performClick()
        val login = AppRun.nextActivity(welcome)
        login.findViewById<EditText>(R.id.etUsername).setText(user)
        val passcode = !login.findViewById<View>(R.id.loginPasswordEditText).isShown
        login.findViewById<EditText>(if (passcode) R.id.loginPasscodeEditText else R.id.loginPasswordEditText).setText(secret)
        shadowOf(AppRun.app).clearNextStartedActivities()
        login.findViewById<View>(R.id.btnLogIn).performClick()
        AppRun.idle(8000) { healthShown(login) || shadowOf(login).peekNextStartedActivity() != null }
        return login
    }

    private fun healthShown(login: Activity) = login.findViewById<View>(R.id.healthPermissionButton)?.isShown == true

    /** Taps the health screen's button; the system's permission prompt (an activity here) is answered with [result]. */
    private fun answerHealthPrompt(login: Activity, result: Int?) {
        login.findViewById<View>(R.id.healthPermissionButton).performClick()
        val asked = shadowOf(login).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), asked.requestedPermissions.toList())
        shadowOf(AppRun.app).clearNextStartedActivities()
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        if (result != null) login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    private fun home(login: Activity): Activity {
        AppRun.idle(5000) { shadowOf(login).peekNextStartedActivity() != null }
        return AppRun.nextActivity(login)
    }

    /** The seeded patient's home screen, with today's check-in already done. */
    private fun patientHome(): Activity {
        val checkin = Store.Checkin(LocalDateTime.now().withNano(0), 3)
        synchronized(store) { store.user(1001).checkins.add(checkin) }
        return try { AppRun.loginAsPatient() } finally { synchronized(store) { store.user(1001).checkins.remove(checkin) } }
    }

    private fun statsTab(home: Activity): View {
        val tabs = home.findViewById<TabLayout>(R.id.tabsBottomNavigation)
        tabs.getTabAt((0 until tabs.tabCount).first { tabs.getTabAt(it)!!.contentDescription == home.getString(R.string.stats) })!!.view.performClick()
        AppRun.idle(3000)
        val tabsFragment = (home as FragmentActivity).supportFragmentManager.findFragmentByTag(TabsFragment::class.simpleName)!!
        return tabsFragment.childFragmentManager.fragments.first { it is TabStatsFragment }.requireView()
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
    private fun composeTexts(view: View) = nodes(view).mapNotNull { it.text() }

    /** Taps the nearest clickable element holding [text]. */
    private fun tap(view: View, text: String) {
        var node: SemanticsNode? = nodes(view).first { it.text() == text }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppRun.idle(300)
    }

    private fun dialogTexts() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.let { AppRun.visibleTexts(it.window!!.decorView) }.orEmpty()

    /** Job: the health-data step of the login, refused for good (the mistake); the app moves on and does not ask again. */
    @Test
    fun healthAccessRefusedForGoodIsNotAskedAgain() {
        // A cancelled prompt (no answer at all) is no refusal for good: the next login asks again.
        val cancelled = logIn("jordan.miller", "Recover#2024")
        cancelled.findViewById<View>(R.id.healthPermissionButton).performClick()
        val asked = shadowOf(cancelled).lastRequestedPermission
        cancelled.onRequestPermissionsResult(asked.requestCode, emptyArray(), IntArray(0))
        assertEquals(HomeActivity::class.java, home(cancelled).javaClass)

        val login = logIn("jordan.miller", "4826")
        assertTrue(AppRun.texts(login).toString(), healthShown(login) && login.getString(R.string.activate_health_access_title) in AppRun.texts(login))
        answerHealthPrompt(login, PackageManager.PERMISSION_DENIED)
        assertEquals(HomeActivity::class.java, home(login).javaClass)

        val again = logIn("jordan.miller", "4826")
        assertTrue(!healthShown(again) && home(again) is HomeActivity)
    }

    /** Rules: a second tap skips while the system still asks, a skip is asked again next time, and a grant leaves the screen by itself (sign-in to Google Fit, recording). */
    @Test
    fun secondTapSkipsAndAGrantMovesOnByItself() {
        val login = logIn("jordan.miller", "Recover#2024")
        answerHealthPrompt(login, null)
        login.findViewById<View>(R.id.healthPermissionButton).performClick()
        assertEquals(HomeActivity::class.java, home(login).javaClass)

        val again = logIn("jordan.miller", "4826")
        assertTrue(healthShown(again))
        answerHealthPrompt(again, PackageManager.PERMISSION_GRANTED)
        assertEquals(HomeActivity::class.java, home(again).javaClass)
    }

    /** Job: the home screen uploads the phone's daily steps since the last uploaded day; a day without data goes up as 0. */
    @Test
    fun homeUploadsDailyStepsSinceTheLastUploadedDay() {
        val today = LocalDate.now()
        synchronized(store) { store.user(1001).steps.keys.removeIf { !it.isBefore(today.minusDays(3)) } }
        walk(today.minusDays(3), 4000)
        walk(today.minusDays(1), 6000)
        walk(today, 1234)
        val home = patientHome()
        AppRun.idle(5000) { synchronized(store) { store.user(1001).steps.containsKey(today.minusDays(1)) } }
        val uploaded = synchronized(store) { HashMap(store.user(1001).steps.tailMap(today.minusDays(3))) }
        assertEquals(mapOf(today.minusDays(3) to 4000, today.minusDays(2) to 0, today.minusDays(1) to 6000), uploaded)
        // The refreshed figures: the average of the last five days after surgery (2300, 2600, 4000, 0, 6000).
        assertTrue(composeTexts(statsTab(home)).toString(), "2,980" in composeTexts(statsTab(home)))
    }

    private fun implantPatientStats(): View {
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        return statsTab(AppRun.loginAsPatient("riley.chen", "Sensor#2024"))
    }

    /** Job: the Stats tab's cards, implant-sensor figures on one tab and today's steps from Google Fit on the other. */
    @Test
    fun statsCardsShowImplantFiguresAndTodaysSteps() {
        walk(LocalDate.now(), 2500)
        synchronized(store) { store.user(1003).sensor.getValue("AvgDistance").replaceAll { _, _ -> 3.0 } }
        val stats = implantPatientStats()
        val app = AppRun.app
        // The last day's maximum steps and the month's average, then the distance card.
        assertTrue(composeTexts(stats).toString(), composeTexts(stats).containsAll(listOf(app.getString(R.string.stats_header_piq),
            app.getString(R.string.stats_header_wearable), app.getString(R.string.stats_steps), "3,900", "3,650", "Distance (miles)")))
        // 3 km a day shows as 2 miles, on the distance card and in its month's and week's averages alike.
        val distance = composeTexts(stats).dropWhile { it != "Distance (miles)" }.takeWhile { it != "Show details" }
        assertEquals(distance.toString(), listOf("2", "2", "2"), distance.filter { it.all(Char::isDigit) })
        tap(stats, app.getString(R.string.stats_header_wearable))
        val phone = composeTexts(stats)
        assertTrue(phone.toString(), "2,500" in phone && app.getString(R.string.stats_steps_today) in phone && "3,900" !in phone)
    }

    /** Job: help, whose text follows the tab shown. */
    @Test
    fun helpExplainsTheShownTab() {
        val stats = implantPatientStats()
        val home = stats.context as Activity
        home.findViewById<View>(R.id.toolbarHelpIcon).performClick()
        assertTrue(dialogTexts().toString(), home.getString(R.string.piq_pwe_pme_information_modal) in dialogTexts())
        ShadowDialog.getLatestDialog().dismiss()
        tap(stats, home.getString(R.string.stats_header_wearable))
        home.findViewById<View>(R.id.toolbarHelpIcon).performClick()
        assertTrue(dialogTexts().toString(), home.getString(R.string.stats_help_android) in dialogTexts())
    }

    /** The graph screen the stats tab opened over itself. */
    private fun graph(stats: View): View {
        AppRun.idle(3000)
        val tab = (stats.context as FragmentActivity).supportFragmentManager.findFragmentByTag(TabsFragment::class.simpleName)!!
            .childFragmentManager.fragments.first { it is TabStatsFragment }
        return (tab.childFragmentManager.fragments.first { it is DialogFragment } as DialogFragment).dialog!!.window!!.decorView
    }

    private fun shortDate(day: LocalDate) = DateHelper.getShortDate(Date(millis(day)))

    /** The graph's week arrows (clickable, beside the dates) and bars (clickable days with a value), left to right. */
    private fun arrowsAndBars(graph: View): Pair<List<SemanticsNode>, List<SemanticsNode>> {
        val dates = nodes(graph).first { it.text()?.matches(Regex("[A-Z][a-z]{2} \\d{1,2}")) == true }
        val clickable = dates.parent!!.children.filter { SemanticsActions.OnClick in it.config }
        return clickable.partition { kotlin.math.abs(it.boundsInRoot.center.y - dates.boundsInRoot.center.y) < 4 }
    }

    private fun SemanticsNode.tap() = config[SemanticsActions.OnClick].action!!.invoke().also { AppRun.idle(1000) }

    private fun weekStart(): LocalDate = DateRange.currentWeek.start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()

    /** Job: the steps graph, a week of the phone's daily steps; a tapped day shows its count, the arrows page through weeks. */
    @Test
    fun stepsGraphShowsTheWeekAndPagesBack() {
        val today = LocalDate.now()
        val earlier = weekStart().minusDays(5)
        walk(today, 4321)
        walk(earlier, 2222)
        val stats = statsTab(patientHome())
        tap(stats, AppRun.app.getString(R.string.stats_show_details_piq))
        val graph = graph(stats)
        assertTrue(composeTexts(graph).containsAll(listOf(shortDate(weekStart()), shortDate(weekStart().plusDays(6)))))
        var (arrows, bars) = arrowsAndBars(graph)
        // The mistake: no later week to page to; only the back arrow is offered.
        assertEquals(1, arrows.size)
        bars[(today.toEpochDay() - weekStart().toEpochDay()).toInt()].tap()
        assertTrue(composeTexts(graph).toString(), "4,321" in composeTexts(graph))

        arrows.single().tap()
        assertTrue(composeTexts(graph).toString(), shortDate(weekStart().minusDays(7)) in composeTexts(graph))
        arrowsAndBars(graph).let { arrows = it.first; bars = it.second }
        bars[2].tap()
        assertTrue(composeTexts(graph).toString(), "2,222" in composeTexts(graph))
        assertEquals(2, arrows.size)
    }

    /** Job: an implant-sensor graph, the week's figures from the backend; paging back loads the week before. */
    @Test
    fun metricGraphShowsTheWeeksFiguresAndPagesBack() {
        val maxSteps = synchronized(store) { store.user(1003).sensor.getValue("MaxSteps") }
        synchronized(store) { listOf(LocalDate.now() to 4400.0, weekStart().minusDays(7) to 4200.0).forEach { (day, steps) -> maxSteps.putIfAbsent(day, steps) } }
        val stats = implantPatientStats()
        tap(stats, AppRun.app.getString(R.string.stats_show_details_piq))
        val graph = graph(stats)
        arrowsAndBars(graph).second.last().tap()
        assertTrue(composeTexts(graph).toString(), composeTexts(graph).containsAll(listOf(AppRun.app.getString(R.string.stats_steps), "4,400")))
        arrowsAndBars(graph).first.single().tap()
        AppRun.idle(3000) { arrowsAndBars(graph).second.isNotEmpty() }
        arrowsAndBars(graph).second.first().tap()
        assertTrue(composeTexts(graph).toString(), composeTexts(graph).containsAll(listOf(shortDate(weekStart().minusDays(7)), "4,200")))
    }
}
