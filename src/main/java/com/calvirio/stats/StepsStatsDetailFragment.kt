/*
 * Dialog fragment showing a full-screen compose view of step counts. The compose content gets this
 * fragment and calls updateGraph with a date range. StatsFragmentProcess then requests the steps
 * through HealthDataViewModel, and the results come back on its own LiveData. onCreate gives the
 * dialog the app theme with no title.
 */
package com.calvirio.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.createViewModelLazy
import com.calvirio.R
import com.calvirio.login.HealthDataViewModel
import java.util.Calendar

/**
 * Full-screen weekly graph of the Google Fit step counts.
 */
class StepsStatsDetailFragment : DialogFragment() {

    /**
     * The view-model store and factory come from the providers passed here, both built from this
     * fragment.
     */
    val healthDataViewModel: HealthDataViewModel by createViewModelLazy(
        HealthDataViewModel::class,
        ActivityViewModelStoreProvider(this),
        factoryProducer = ActivityViewModelFactoryProvider(this)
    )

    /**
     * Built on first use, which first resolves healthDataViewModel.
     */
    val statsFragmentProcess by lazy { StatsFragmentProcess(healthDataViewModel) }

    /**
     * Requests the daily steps from one calendar to the other; they arrive through
     * statsFragmentProcess.resultLiveData.
     */
    fun updateGraph(from: Calendar, to: Calendar) {
        // activity is null once the fragment is detached; it is passed on as is.
        statsFragmentProcess.requestStatsForDates(activity, from, to)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, so it goes in onCreate rather than
        // later.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { StepsStatsDetailContent(this@StepsStatsDetailFragment)() } }
}
