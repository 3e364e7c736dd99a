/*
 * Shows patient education as tabs (pre-surgery, post-surgery, ROSA), each backed by a child
 * fragment in one shared panel, once the activity-scoped patient config arrives. An assigned
 * protocol wires up the scroll-driven back-to-top button and builds the tab map. Without one, the
 * scroll area and button are hidden in favour of Compose content. Selecting a tab restyles the
 * TextViews and shows only the child fragment whose tag equals the enum name. onResume separately
 * fetches the education list and maps its loading and error states onto touch blocking and
 * dialogs.
 */
package com.calvirio.education

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import com.google.android.material.animation.AnimationUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.PatientConfigViewModel
import com.calvirio.network.Resource
import com.calvirio.network.ZimmerError
import com.calvirio.network.patient.ConfigApi
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.utils.HelpButtonPressedListener
import com.calvirio.utils.TouchAware
import com.calvirio.utils.dpToPx

/**
 * Length of each back-to-top slide, in milliseconds as setDuration expects.
 */
private const val FAB_ANIMATION_DURATION = 175L

/**
 * Used twice: as the distance in dp the button is pushed down when hidden, and as the scroll
 * offset in dp past which it is shown.
 */
private const val FAB_ANIMATION_TRANSLATION_DP = 96f

class TabEducationFragment : ZimmerFragment(), HelpButtonPressedListener, TouchAware {

    private val patientConfigViewModel by activityViewModels<PatientConfigViewModel>()

    private val educationViewModel by activityViewModels<EducationViewModel>()

    override val viewResID: Int = R.layout.fragment_tab_education

    /**
     * mutableMapOf keeps insertion order, so setupTabs' choice of tabs.keys.first() depends on the
     * order tabs are added below.
     */
    private val tabs: MutableMap<EducationTabTypes, TextView> = mutableMapOf()
    /**
     * Starts as PRESURGERY even when that tab is absent; the null-safe lookups in setSelectedTab
     * make the first deselect a no-op then.
     */
    private var selectedTab = EducationTabTypes.PRESURGERY

    /**
     * The one in-flight button animation, kept so a new slide can cancel it; reset to null when an
     * animation ends.
     */
    private var fabAnimator: ViewPropertyAnimator? = null

    override fun onBindViewModel(view: View) {
        // Runs again on every config emission; putAll overwrites the same keys and addFragments
        // skips existing tags, so repeats do not duplicate tabs or fragments.
        patientConfigViewModel.patientConfigSuccess.observe(viewLifecycleOwner) {
            when (it.isProtocolAssigned) {
                true -> {
                    setupScrolling()
                    setupTabs(it)
                }
                false -> setupNoProtocol()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        zimmerActivity {
            it.setToolbarTitleString(R.string.gen_education)
            it.setHasHelpIcon(true)
            it.showToolbar(true)
            // The list is only fetched when a network is present; otherwise just the connectivity
            // dialog appears.
            if (!Global.isNetworkConnected(it)) {
                DialogHelper.internetCheckDialog(it)
            } else {
                getEducationList()
            }
        }
    }

    override fun onHelpButtonPressed(): Boolean {
        // Only the help text differs between the ROSA and standard dialogs.
        if (patientConfigViewModel.showRosa) {
            DialogHelper.alertDialog(
                requireActivity(),
                R.string.education_info,
                R.string.gen_okay,
                R.string.rosa_help_content,
                R.drawable.ic_question_circle
            )
        } else {
            DialogHelper.alertDialog(
                requireActivity(),
                R.string.education_info,
                R.string.gen_okay,
                R.string.education_help,
                R.drawable.ic_question_circle
            )
        }
        return true
    }

    private fun setupNoProtocol() {
        val educationScrollViewNoProtocol = view?.findViewById<NestedScrollView>(R.id.svEducation)
        educationScrollViewNoProtocol?.isVisible = false

        val fabEducation = view?.findViewById<FloatingActionButton>(R.id.educationBackToTop)
        fabEducation?.isVisible = false

        val educationNoProtocol = view?.findViewById<ComposeView>(R.id.educationCompose)
        educationNoProtocol?.isVisible = true
        educationNoProtocol?.setContent(noEducationContent)
    }

    private fun setSelectedTab(value: EducationTabTypes) {
        // The old tab must be restyled before selectedTab is overwritten, or it would keep its
        // highlight.
        tabs[selectedTab]?.tabChange(false)
        selectedTab = value
        // Styling and fragment switching happen only if the requested tab was actually registered.
        tabs[value]?.let {
            it.tabChange(true)
            tabLayoutChange(selectedTab)
        }

        // Every tab switch slides the back-to-top button out of view.
        val fabEducation = view?.findViewById<FloatingActionButton>(R.id.educationBackToTop)
        fabEducation?.slideDown()
    }

    private fun setupTabs(patientConfig: ConfigApi.PatientConfig) {
        // Both surgery tabs are added together, so a lone tab can only ever be ROSA.
        if (patientConfig.educations.enabled) {
            tabs.putAll(
                mutableMapOf(
                    EducationTabTypes.PRESURGERY to requireView().findViewById<TextView>(R.id.txtPreSurgery),
                    EducationTabTypes.POSTSURGERY to requireView().findViewById<TextView>(R.id.txtPostSurgery)
                )
            )
        }

        if (patientConfig.features.hasRosaContent) {
            tabs[EducationTabTypes.ROSA] = requireView().findViewById(R.id.txtRosa)
        }

        // Only registered tabs are made visible and clickable; the rest keep their layout
        // visibility.
        tabs.forEach { entry ->
            entry.value.let {
                it.visibility = View.VISIBLE
                it.setOnClickListener(::onTabClick)
            }
        }

        // With no tabs the strip is hidden and nothing is selected. Example: educations enabled
        // plus ROSA gives PRESURGERY, POSTSURGERY, ROSA, and the else branch selects PRESURGERY.
        if (tabs.isEmpty()) {
            val tabsLayout = requireView().findViewById<View>(R.id.educationTabs)
            tabsLayout.visibility = View.GONE
        } else if (tabs.size == 1 && tabs.containsKey(EducationTabTypes.ROSA)) {
            setSelectedTab(EducationTabTypes.ROSA)
            val tabsLayout = requireView().findViewById<View>(R.id.educationTabs)
            tabsLayout.visibility = View.GONE
        } else {
            setSelectedTab(tabs.keys.first())
        }

        // On the first pass setSelectedTab finds no child fragments yet, so initial visibility
        // comes from the hide calls in addFragments.
        addFragments()
    }

    private fun addFragments() {
        val transaction = childFragmentManager.beginTransaction()

        val keys = tabs.keys
        keys.forEach { key ->
            if (childFragmentManager.findFragmentByTag(key.name) != null) return@forEach
            when (key) {
                EducationTabTypes.PRESURGERY -> {
                    transaction.add(
                        R.id.educationFragmentPanel,
                        EducationListFragment()
                            .apply {
                                // The list fragment reads this key to know which list to load.
                                arguments = bundleOf(
                                    "com.calvirio.education.educationlistfragment.type" to EducationListType.PRESURGERY.name
                                )
                            },
                        EducationTabTypes.PRESURGERY.name
                    )
                }
                EducationTabTypes.POSTSURGERY -> {
                    val fragment = EducationListFragment()
                        .apply {
                            arguments = bundleOf(
                                "com.calvirio.education.educationlistfragment.type" to EducationListType.POSTSURGERY.name
                            )
                        }
                    // Post-surgery is added hidden because pre-surgery is always the default when
                    // both exist.
                    transaction
                        .add(
                            R.id.educationFragmentPanel,
                            fragment,
                            EducationTabTypes.POSTSURGERY.name
                        )
                        .hide(fragment)
                }
                EducationTabTypes.ROSA -> {
                    val fragment = RosaEducationFragment()
                    transaction.add(
                        R.id.educationFragmentPanel,
                        fragment,
                        EducationTabTypes.ROSA.name
                    )

                    // ROSA stays visible only when it is the sole tab, matching the single-ROSA
                    // case in setupTabs.
                    if (tabs.size != 1) {
                        transaction.hide(fragment)
                    }
                }
            }
        }

        transaction.commit()
    }

    /**
     * Selected tabs get white text on the app colour; deselected ones get app-colour text with no
     * background.
     */
    private fun TextView.tabChange(selected: Boolean) {
        when {
            (selected) -> {
                this.setTextColor(ContextCompat.getColor(this.context, R.color.white))
                this.setBackgroundColor(ContextCompat.getColor(this.context, R.color.app_color))
            }
            (!selected) -> {
                this.setTextColor(ContextCompat.getColor(this.context, R.color.app_color))
                this.background = null
            }
        }
    }

    private fun tabLayoutChange(tab: EducationTabTypes) {
        val transaction = childFragmentManager.beginTransaction()

        // Any child without the matching tag, including untagged ones, is hidden, so at most the
        // chosen tab's fragment stays shown.
        childFragmentManager.fragments.forEach {
            if (it.tag == tab.name) {
                transaction.show(it)
            } else {
                transaction.hide(it)
            }
        }

        transaction.commit()
    }

    private fun onTabClick(v: View) {
        // Matches the clicked view against the registered TextViews; an unregistered view yields
        // null and nothing changes.
        val clicked = tabs.filter { it.value == v }
            .entries
            .firstNotNullOfOrNull { t ->
                t.key to t.value
            }

        clicked?.let { c ->
            setSelectedTab(c.first)
        }
    }

    private fun getEducationList() {
        // Touch is blocked while loading and restored on success or error.
        educationViewModel.getEducationList().observe(this) {
            when (it) {
                is Resource.Loading -> enableTouch(false)
                is Resource.Success -> enableTouch(true)
                is Resource.Error -> {
                    enableTouch(true)

                    when (it.error.statusCode) {
                        // A missing surgery date is ignored without a dialog; 401 shows the
                        // timeout dialog, any other code the generic system dialog.
                        ZimmerError.ERROR_NO_SURGERY_DATE -> return@observe
                        401 -> DialogHelper.timeOutDialog(activity)
                        else -> DialogHelper.systemIssueDialog(activity)
                    }
                }
            }
        }
    }

    private fun setupScrolling() {
        val fabEducation = view?.findViewById<FloatingActionButton>(R.id.educationBackToTop)

        fabEducation?.setOnClickListener {
            view?.findViewById<NestedScrollView>(R.id.svEducation)?.scrollTo(0, 0)
        }

        // The button starts out of view until the user scrolls far enough.
        fabEducation?.slideDown()

        view?.findViewById<NestedScrollView>(R.id.svEducation)
            ?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, sy, _, _ ->
                v ?: return@OnScrollChangeListener

                // sy is compared with 96 dp in pixels. Example: if that comes to 192 px, an offset
                // of 200 slides the button up and 150 slides it down.
                if (sy.toFloat() > FAB_ANIMATION_TRANSLATION_DP.toInt().dpToPx(v.context)) {
                    view?.findViewById<FloatingActionButton>(R.id.educationBackToTop)?.slideUp()
                } else {
                    view?.findViewById<FloatingActionButton>(R.id.educationBackToTop)?.slideDown()
                }
            })
    }

    private fun FloatingActionButton.slideDown() {
        // Pushes the button down by 96 dp so it sits off its laid-out position.
        val translation = FAB_ANIMATION_TRANSLATION_DP.dpToPx(context)

        animateToPosition(translation)
    }

    private fun FloatingActionButton.slideUp() {
        animateToPosition(0f)
    }

    private fun FloatingActionButton.animateToPosition(translationY: Float) {
        // Cancelling the running slide first stops two animations from fighting over translationY
        // when scroll events arrive quickly.
        fabAnimator?.let {
            it.cancel()
            clearAnimation()
        }

        fabAnimator = animate()
            .translationY(translationY)
            .setInterpolator(AnimationUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR)
            .setDuration(FAB_ANIMATION_DURATION)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Dropping the reference lets the next slide skip the cancel step.
                    fabAnimator = null
                }
            })
    }

    /**
     * The constant names double as child fragment tags in addFragments and tabLayoutChange.
     */
    enum class EducationTabTypes {
        PRESURGERY,
        POSTSURGERY,
        ROSA
    }
}
