package com.calvirio.messages

import android.app.Activity
import com.calvirio.AppRun
import com.calvirio.R
import com.calvirio.backend.Store
import com.google.android.material.tabs.TabLayout
import java.time.LocalDateTime

/** What the messages and settings tests share: the home screen's tabs. */
internal object Tabs {
    /** Logs the patient in with today's check-in already done in the backend (so no check-in welcome shows) and taps a tab. */
    fun open(description: Int): Activity {
        val store = AppRun.backend.store()
        val checkin = Store.Checkin(LocalDateTime.now().withNano(0), 3)
        synchronized(store) { store.user(1001).checkins.add(checkin) }
        val home = try { AppRun.loginAsPatient() } finally { synchronized(store) { store.user(1001).checkins.remove(checkin) } }
        select(home, description)
        return home
    }

    /** Taps the tab with that description. */
    fun select(home: Activity, description: Int) {
        val tabs = home.findViewById<TabLayout>(R.id.tabsBottomNavigation)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.contentDescription == home.getString(description) }.view.performClick()
        AppRun.idle(500)
    }
}
