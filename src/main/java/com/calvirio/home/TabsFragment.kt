package com.calvirio.home

import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.PatientConfigViewModel
import com.calvirio.utils.BackButtonPressedListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Host of the bottom tabs, loaded by HomeActivity under the tag TabsFragment::class.simpleName.
 * Screens shown over it (surveys, check-in) find it by that tag and call onResume when they close.
 */
class TabsFragment : ZimmerFragment(), BackButtonPressedListener {

    private val patientConfigViewModel: PatientConfigViewModel by activityViewModels()

    override val viewResID = R.layout.fragment_tabs

    private val pager: ViewPager2? get() = view?.findViewById(R.id.tabsViewPager)

    override fun onBindViewModel(view: View) {
        zimmerActivity?.backButtonPressedListener = this
        patientConfigViewModel.patientConfigSuccess.observe(viewLifecycleOwner) { config ->
            // The tabs are built once, from the first config.
            if (pager?.adapter != null) return@observe
            val adapter = TabAdapter(this, config)
            // Registered before the adapter, so it runs before the selected tab resumes: each tab starts below the
            // toolbar (applied as it shows the toolbar) unless it turns the content's top padding off itself, as the
            // home and settings tabs do.
            pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                private var shown = 0
                override fun onPageSelected(position: Int) {
                    if (position != shown) zimmerActivity?.includeTopPadding = true
                    shown = position
                }
            })
            pager?.adapter = adapter
            TabLayoutMediator(view.findViewById<TabLayout>(R.id.tabsBottomNavigation), pager!!) { tab, position ->
                tab.setIcon(adapter.getIcon(position))
                tab.setContentDescription(adapter.getDescription(position))
            }.attach()
        }
    }

    /**
     * Called by the lifecycle, and again directly by screens that close over the tabs: a direct
     * call (when already resumed) reruns the shown tab's resume, which refreshes it.
     */
    override fun onResume() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // ViewPager2 tags its pages "f" + item id, which is the position here.
            childFragmentManager.findFragmentByTag("f${pager?.currentItem}")?.takeIf { it.isResumed }?.onResume()
        }
        super.onResume()
    }

    /**
     * Back goes to the screen shown over the tabs when it handles back, else to the home tab.
     */
    override fun onBackButtonPressed() {
        val shown = parentFragmentManager.fragments.asReversed()
            .firstOrNull { it !== this && it.isVisible && it is BackButtonPressedListener }
        when {
            shown != null -> (shown as BackButtonPressedListener).onBackButtonPressed()
            else -> pager?.currentItem = 0
        }
    }
}
