package com.calvirio.messages

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.backend.Store
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val store get() = AppRun.backend.store()
    private val patient get() = store.user(1001)

    /** Logs in (with today's check-in already done, so no check-in welcome) and opens the Messages tab. */
    private fun messagesTab(): Activity {
        val checkin = Store.Checkin(LocalDateTime.now().withNano(0), 3)
        synchronized(store) { patient.checkins.add(checkin) }
        val home = try { AppRun.loginAsPatient() } finally { synchronized(store) { patient.checkins.remove(checkin) } }
        val tabs = home.findViewById<TabLayout>(R.id.tabsBottomNavigation)
        val i = (0 until tabs.tabCount).first { tabs.getTabAt(it)!!.contentDescription == home.getString(R.string.messages) }
        tabs.getTabAt(i)!!.view.performClick()
        AppRun.idle(3000) { home.findViewById<View>(R.id.messageHomeContainer)?.isShown == true || home.findViewById<View>(R.id.messagesDisclaimerContainer)?.isShown == true }
        return home
    }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id)?.isShown == true

    @Test
    fun acceptTheDisclaimer() {
        synchronized(store) { patient.signOffs.remove("UserPolicy_Messaging_Disclaimer") }
        val home = messagesTab()
        AppRun.idle(3000) { "Messages are not for emergencies. In an emergency, call your local emergency number." in AppRun.texts(home) }
        println(AppRun.texts(home))
        assertTrue(shown(home, R.id.messagesDisclaimerContainer))
        home.findViewById<View>(R.id.rlCheckMessage).performClick()
        assertTrue(home.findViewById<CheckBox>(R.id.checkboxMessage).isChecked)
        home.findViewById<View>(R.id.btnMessageDisclaimer).performClick()
        AppRun.idle(3000) { synchronized(store) { patient.signOffs.containsKey("UserPolicy_Messaging_Disclaimer") } }
        assertTrue(patient.signOffs.containsKey("UserPolicy_Messaging_Disclaimer"))
        assertTrue(shown(home, R.id.messageHomeContainer))
        val rv = home.findViewById<RecyclerView>(R.id.rvMessages)
        AppRun.idle(5000) { (rv.adapter?.itemCount ?: 0) > 0 }
        println("ADAPTER ${rv.adapter} ${rv.adapter?.itemCount} ${rv.childCount} ${rv.width}x${rv.height} " + AppRun.visibleTexts(rv))
    }
}
