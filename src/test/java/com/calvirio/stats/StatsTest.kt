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
import com.calvirio.utils.EncryptedPreferences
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

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    private val store get() = AppRun.backend.store()

    @Before
    fun freshPhone() {
        EncryptedPreferences.getSharedPreferences().edit().clear().commit()
        FitStepStore.clear()
    }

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
        val login = logIn("jordan.miller", "Recover#2024")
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

    /** Job: the Stats tab's cards, implant-sensor figures and (after choosing the phone tab) today's steps from Google Fit. */
    @Test
    fun statsCardsShowImplantFiguresAndTodaysSteps() {
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        walk(LocalDate.now(), 2500)
        val stats = statsTab(AppRun.loginAsPatient("riley.chen", "Sensor#2024"))
        val implant = composeTexts(stats)
        println("STATS implant=$implant")
        tap(stats, AppRun.app.getString(R.string.stats_header_wearable))
        println("STATS phone=" + composeTexts(stats))
    }
}
