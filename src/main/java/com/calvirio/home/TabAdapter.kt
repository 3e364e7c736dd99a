/*
 * Builds the ordered list of bottom tabs for a ViewPager2 from the patient's config and serves
 * each tab's fragment, icon and label by position. Home and stats always come first and settings
 * last, while education and messages appear only when their config flags are set. The list is
 * fixed at construction, so a position means the same tab in every method.
 */
package com.calvirio.home

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.calvirio.R
import com.calvirio.education.TabEducationFragment
import com.calvirio.messages.TabMessagesFragment
import com.calvirio.network.patient.ConfigApi
import com.calvirio.settings.TabSettingsFragment
import com.calvirio.stats.TabStatsFragment

class TabAdapter(fragment: Fragment, details: ConfigApi.PatientConfig) :
    FragmentStateAdapter(fragment) {

    /**
     * fragment and icon are mutable because createFragment and setIcon overwrite them.
     */
    data class TabItem(var fragment: Fragment, val type: TabTypes, var icon: Int, var description: Int)

    /**
     * Turned into a list once, so the number of tabs never changes later; with both flags off
     * there are 3 tabs and settings is at position 2, with both on there are 5.
     */
    val fragments = sequence {
        yield(
            TabItem(TabHomeFragment(), TabTypes.HOME, R.drawable.ic_icon_home_2, R.string.home_home_android)
        )
        yield(
            TabItem(TabStatsFragment(), TabTypes.STATS, R.drawable.ic_icon_stats_2, R.string.stats)
        )
        if (details.showEducationTab) {
            yield(
                TabItem(
                    TabEducationFragment(),
                    TabTypes.EDUCATION,
                    R.drawable.ic_icon_education_2,
                    R.string.gen_education
                )
            )
        }
        if (details.showMessagingTab) {
            yield(
                TabItem(
                    TabMessagesFragment(),
                    TabTypes.MESSAGES,
                    R.drawable.ic_icon_messages_2,
                    R.string.messages
                )
            )
        }
        yield(
            TabItem(
                TabSettingsFragment(),
                TabTypes.SETTINGS,
                R.drawable.ic_icon_settings_2,
                R.string.settings
            )
        )
    }.toList()

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment {
        val item = fragments[position]
        // A fresh instance is made on each call through the no-argument constructor, which each
        // tab fragment class must have, or reflection throws.
        item.fragment = item.fragment.javaClass.getDeclaredConstructor().newInstance()
        return item.fragment
    }

    fun getIcon(position: Int): Int {
        return fragments[position].icon
    }

    /**
     * Only the stored value changes; whoever shows the tab must redraw it.
     */
    fun setIcon(position: Int, icon: Int) {
        fragments[position].icon = icon
    }

    fun getDescription(position: Int): Int {
        return fragments[position].description
    }
}
