package com.calvirio.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.calvirio.R
import com.calvirio.network.stats.DailyValue
import com.calvirio.network.stats.StatisticDetailsApi
import com.calvirio.stats.compose.graph.DateRange

/**
 * Full-screen graph of one implant-sensor stat, a week at a time.
 */
class StatGraphDetailFragment : DialogFragment() {

    val details: GraphDetails by lazy { requireNotNull(requireArguments().getParcelable<GraphDetails>(ARG_DETAILS)) }

    private val dateRange = MutableLiveData(DateRange.currentWeek)

    /**
     * The daily values of the shown week; null while they load or when the request fails. Lazy, as switchMap reads
     * details (the arguments) at once.
     */
    val graphSource: LiveData<List<DailyValue>?> by lazy {
        dateRange.switchMap { StatisticDetailsApi.dailyStatsFor(details.dataType, it.start) }
    }

    fun updateGraph(range: DateRange) {
        dateRange.value = range
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { StatGraphDetailContent(this@StatGraphDetailFragment)() } }

    companion object {
        private const val ARG_DETAILS = "details"

        fun createStatGraphFragment(details: GraphDetails) =
            StatGraphDetailFragment().apply { arguments = bundleOf(ARG_DETAILS to details) }
    }
}
