/*
 * Shows the education events of one phase, before or after surgery, in a list, and opens the
 * chosen event's file. The phase comes from the fragment arguments, and the activity-scoped
 * education view model supplies the event list. That list is filtered by the sign of each event's
 * day and handed to an adapter along with the patient's procedure date and a click callback. The
 * callback asks the view model for that event and disables touch while it loads. On a usable URL
 * it starts getFile, which collects the file flow and opens the path with EpubHelper. Failures end
 * in timeout or system-issue dialogs.
 */
package com.calvirio.education

import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.login.PatientViewModel
import com.calvirio.network.Resource
import com.calvirio.network.asSuccess
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EpubHelper
import com.calvirio.utils.FileCacheError
import com.calvirio.utils.FileResult
import com.calvirio.utils.TouchAware
import kotlinx.coroutines.flow.collect

const val EDUCATION_LIST_TYPE = "com.calvirio.education.educationlistfragment.type"

class EducationListFragment : ZimmerFragment(), TouchAware {

    override val viewResID: Int = R.layout.fragment_education_list
    private val educationViewModel: EducationViewModel by activityViewModels()
    private val patientViewModel: PatientViewModel by activityViewModels()
    /**
     * If the arguments or the key are missing, the phase falls back to PRESURGERY. A string that
     * names no constant makes enumValueOf throw.
     */
    private val educationListType by lazy {
        val type = arguments?.getString(EDUCATION_LIST_TYPE)
        enumValueOf<EducationListType>(type ?: EducationListType.PRESURGERY.name)
    }

    override fun onBindViewModel(view: View) {
        // Each emission from the view lifecycle's observer rebuilds the filtered list and a new
        // adapter, but only when asSuccess yields a response with non-null events.
        educationViewModel.getEducationList().observe(viewLifecycleOwner, { result ->
            result.asSuccess()?.let { response ->
                response.events?.let { events ->
                    // Pre-surgery events have negative days, post-surgery events zero or more
                    val filter: (Int) -> Boolean = when (educationListType) {
                        EducationListType.PRESURGERY -> { value -> value < 0 }
                        EducationListType.POSTSURGERY -> { value -> value >= 0 }
                    }
                    // For days -3, 0 and 5, PRESURGERY keeps -3, and POSTSURGERY keeps 0 and 5.
                    val list = events.filter { filter(it.day) }
                    val adapter = EducationListAdapter(
                        EducationListAdapter.toDisplayList(list),
                        educationListType,
                        patientViewModel.patient.value?.procedureDate,
                        callback
                    )
                    // The safe call skips the update when the fragment currently has no view.
                    this@EducationListFragment.view?.findViewById<RecyclerView>(R.id.educationRecyclerView)?.adapter = adapter
                }
            }
        })
    }

    /**
     * Each click fetches a fresh event LiveData and observes it with the fragment's lifecycle.
     * When the URL is non-empty, touch stays disabled here and getFile takes over.
     */
    private val callback = { eventId: Int ->
        val eventLive = educationViewModel.getEvent(eventId)
        eventLive.observe(this@EducationListFragment, { resource ->
            when (resource) {
                is Resource.Loading -> {
                    enableTouch(false)
                }
                is Resource.Success -> {
                    val data = resource.data
                    if (data.url.isEmpty()) {
                        enableTouch(true)
                        DialogHelper.systemIssueDialog(activity)
                    } else {
                        getFile(resource.data.url)
                    }
                }
                is Resource.Error -> {
                    enableTouch(true)
                    // A 401 status shows the timeout dialog, and every other error shows the
                    // system-issue dialog.
                    if (resource.error.statusCode == 401) {
                        DialogHelper.timeOutDialog(activity)
                    } else {
                        DialogHelper.systemIssueDialog(activity)
                    }
                }
            }
        })
    }

    private fun getFile(url: String) {
        // Collection runs only while the fragment is at least STARTED and suspends otherwise.
        lifecycleScope.launchWhenStarted {
            educationViewModel.getFile(url).touchAware().collect { result ->
                if (result is FileResult.Success) {
                    val path = result.path
                    if (!EpubHelper.open(path)) {
                        DialogHelper.systemIssueDialog(activity)
                    }
                } else if (result == FileCacheError.Timeout) {
                    DialogHelper.timeOutDialog(activity)
                } else {
                    DialogHelper.systemIssueDialog(activity)
                }
            }
        }
    }
}
