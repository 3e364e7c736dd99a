/*
 * Shows the onboarding pager with page-indicator dots, a scale-and-elevation page animation, and
 * buttons to skip, continue or open an external page. onInitialize wires all of this up. A
 * page-change callback swaps the skip and continue groups on the last page and resizes the pager
 * to the selected page's measured height, relying on the adapter's cached fragment views. The
 * callback is kept in a field so onDestroy can unregister it.
 */
package com.calvirio.onboarding

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.isInvisible
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.login.ActivationWelcomeActivity
import com.calvirio.utils.setOnDebounceClickListener
import com.calvirio.widgets.CurvedHeaderToolbar
import kotlin.math.abs

/**
 * Onboarding activity that explains the use of the app
 */
class OnboardActivity: ZimmerActivity(), ZimmerActivity.NoTimeout {

    override val viewResID: Int? = R.layout.activity_on_board

    private var onPageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    class OnboardPageTransformer : ViewPager2.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            // Pages more than one page width from the center keep whatever scale and elevation
            // they last had.
            if (position <= 1.0f && position >= -1.0f) {
                // Shrinks with distance but never below MIN_SCALE; for example, position 0.05
                // gives 0.95, and any position from 0.1 outward gives 0.9.
                val scale = (1 - abs(position)).coerceAtLeast(MIN_SCALE)
                page.scaleX = scale
                page.scaleY = scale

                // Maps scale 1 to factor 1 and MIN_SCALE to 0.5, so elevation runs from 4 down to
                // 2; position 0.05 gives 1 - 0.025/0.1 = 0.75, which is elevation 3.
                val elevationPosition = 1 - (((1 - scale) * MIN_ELEVATION_SCALE) / (1 - MIN_SCALE))

                page.findViewById<ViewGroup>(R.id.onBoardTaskContainer)?.let {
                    it.elevation = elevationPosition * MAX_ELEVATION
                }
            }
        }
    }

    override fun onInitialize() {
        val adapter = OnBoardPagerAdapter(supportFragmentManager, lifecycle)
        findViewById<Button>(R.id.onboardSkip)?.setOnDebounceClickListener {
            // Passing itemCount lands on the last page because ViewPager2 clamps the target index.
            findViewById<ViewPager2>(R.id.onboardViewPager)?.adapter?.itemCount?.let { newPosition ->
                findViewById<ViewPager2>(R.id.onboardViewPager)?.setCurrentItem(newPosition, true)
            }
        }
        findViewById<Button>(R.id.onboardContinue)?.setOnDebounceClickListener {
            startActivity(Intent(this, ActivationWelcomeActivity::class.java))
            // Finishing keeps back navigation from returning to onboarding.
            finish()
        }
        findViewById<TextView>(R.id.onboardFooterUrl)?.apply {
            setOnDebounceClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(TAP_HERE_URL))
                startActivity(intent)
            }
        }
        findViewById<ViewPager2>(R.id.onboardViewPager)?.apply {
            this.adapter = adapter
            // Keeping every page alive means each fragment already has a view for the resize step
            // below.
            this.offscreenPageLimit = adapter.itemCount
            // The empty configuration callback leaves the tabs without text, so they serve only as
            // dots.
            TabLayoutMediator(this@OnboardActivity.findViewById(R.id.onboardViewPagerDots), this) { _, _ -> }.attach()
            setPageTransformer(OnboardPageTransformer())
        }
        onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Index 4 marks the last page only while the adapter has five bundles.
                val isLastPage = position == 4
                findViewById<Group>(R.id.onboardSkipGroup)?.isInvisible = isLastPage
                findViewById<Group>(R.id.onboardContinueGroup)?.isInvisible = !isLastPage

                val currentFragmentView = adapter.fragmentView(position)
                // Resize the pager to the measured height of the selected page
                currentFragmentView?.post {
                    // Posting waits until the page is laid out, so its width is known; measuring
                    // at that exact width with an unspecified height yields the page's natural
                    // height.
                    val widthSpec = View.MeasureSpec.makeMeasureSpec(
                        currentFragmentView.width,
                        View.MeasureSpec.EXACTLY
                    )
                    val heightSpec = View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    )
                    currentFragmentView.measure(widthSpec, heightSpec)
                    // Skips the update when the height already matches, which avoids a needless
                    // layout pass.
                    if (findViewById<ViewPager2>(R.id.onboardViewPager)?.layoutParams?.height != currentFragmentView.measuredHeight) {
                        val layoutParams =
                            findViewById<ViewPager2>(R.id.onboardViewPager)?.layoutParams as? ConstraintLayout.LayoutParams
                        // Nothing is resized unless the pager sits in a ConstraintLayout.
                        layoutParams?.let { lp ->
                            lp.height = currentFragmentView.measuredHeight
                            (currentFragmentView.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                                params.height = lp.height
                                // The page root gets the same height so that it fills the resized
                                // pager.
                                currentFragmentView.layoutParams = params
                            }
                            findViewById<ViewPager2>(R.id.onboardViewPager)?.layoutParams = lp
                        }
                    }
                }
            }
        }.also { callback ->
            findViewById<ViewPager2>(R.id.onboardViewPager)?.registerOnPageChangeCallback(callback)
        }
        // setup toolbar back icon
        findViewById<CurvedHeaderToolbar?>(R.id.onboardToolbar)?.apply {
            setStartIcon(R.drawable.ic_icon_arrow_back) { this@OnboardActivity.onBackPressed() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the callback registered in onInitialize.
        onPageChangeCallback?.let { callback ->
            findViewById<ViewPager2>(R.id.onboardViewPager)?.unregisterOnPageChangeCallback(callback)
        }
    }
}
