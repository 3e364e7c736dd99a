/*
 * Supplies the five onboarding pages to a ViewPager2, building each TaskFragment from a fixed
 * argument Bundle. It remembers the latest fragment created for each position, so callers can
 * reach that page's view by index.
 */
package com.calvirio.onboarding

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.calvirio.R

/**
 * Cached implementation of a [FragmentStateAdapter] to be used with a [ViewPager2].
 */
class OnBoardPagerAdapter(fm: FragmentManager, val lifecycle: Lifecycle) :
    FragmentStateAdapter(fm, lifecycle) {

    companion object {
        /**
         * Shared by every adapter instance; only the last entry passes a title, so only that page
         * shows one.
         */
        val bundles = listOf(
            TaskFragment.newBundle(R.string.activate_onboard_task, R.drawable.ic_icon_onboarding_tasks_ll),
            TaskFragment.newBundle(R.string.activate_onboard_education, R.drawable.ic_icon_onboarding_education_ll),
            TaskFragment.newBundle(R.string.activate_onboard_message, R.drawable.ic_icon_onboarding_messages_ll),
            TaskFragment.newBundle(R.string.activate_onboard_stats, R.drawable.ic_icon_onboarding_stats_ll),
            TaskFragment.newBundle(R.string.activate_onboard_letsgo_content, R.mipmap.logo_mymo_color, R.string.activate_onboard_letsgo_title)
        )
    }

    /**
     * Holds the most recent fragment for each position; a page that is created again overwrites
     * its entry.
     */
    private val fragments = mutableMapOf<Int, TaskFragment>()

    override fun getItemCount(): Int = bundles.count()

    override fun createFragment(position: Int): Fragment =
        TaskFragment()
            .also {
                it.arguments = bundles[position]
            }
            .also { fragments[position] = it }

    /**
     * Returns null when the page has not been created, has no view yet, or its root view is not a
     * FrameLayout.
     */
    fun fragmentView(position: Int): FrameLayout? =
        fragments[position]?.view as? FrameLayout
}
