/*
 * Shows the video items from the Rosa education data and four expandable text sections. getRosa
 * observes the activity-scoped EducationViewModel and fills the video list on success. On error it
 * shows either a timeout dialog or a system-issue dialog. Header clicks go through toggle, which
 * treats each header's selected state as its expanded flag.
 */
package com.calvirio.education

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.ZimmerFragment
import com.calvirio.network.Resource
import com.calvirio.network.calendar.RosaApi
import com.calvirio.utils.DialogHelper

class RosaEducationFragment : ZimmerFragment() {
    override val viewResID = R.layout.fragment_rosa_education

    /**
     * Scoped to the host activity, so fragments of that activity share the same instance.
     */
    private val educationViewModel: EducationViewModel by activityViewModels()

    /**
     * Each header toggles the view paired with it below; views are looked up at click time, so a
     * missing view simply skips that change.
     */
    override fun onBindViewModel(view: View) {
        getRosa()
        getView()?.findViewById<TextView>(R.id.txtRoboticHeader)?.setOnClickListener { v ->
            toggle(v, getView()?.findViewById<View>(R.id.txtRoboticText))
        }
        getView()?.findViewById<TextView>(R.id.txtBeforeSurgeryHeader)?.setOnClickListener { v ->
            toggle(v, getView()?.findViewById<View>(R.id.txtBeforeSurgery))
        }
        getView()?.findViewById<TextView>(R.id.txtDuringSurgeryHeader)?.setOnClickListener { v ->
            toggle(v, getView()?.findViewById<View>(R.id.txtAfterSurgery))
        }
        getView()?.findViewById<TextView>(R.id.txtLegalHeader)?.setOnClickListener { v ->
            toggle(v, getView()?.findViewById<View>(R.id.txtLegalExpandableText))
        }
    }

    /**
     * A selected header is drawn blue with white text and an up caret, and its section is shown;
     * an unselected header has no background, app_color text and a down caret, and its section is
     * hidden. Headers that are not TextViews are ignored.
     */
    private fun toggle(header: View?, after: View?) {
        if (header is TextView) {
            if (header.isSelected) {
                header.apply {
                    isSelected = false
                    background = null
                    setTextColor(ContextCompat.getColor(header.context, R.color.app_color))
                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_icon_caret_down_teal),
                        null
                    )
                }
                // Evaluated after isSelected was cleared, so this branch always hides the section.
                after?.visibility = if (header.isSelected) View.VISIBLE else View.GONE
            } else if (!header.isSelected) {
                header.apply {
                    isSelected = true
                    setBackgroundColor(ContextCompat.getColor(header.context, R.color.blue))
                    setTextColor(ContextCompat.getColor(header.context, R.color.white))
                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_icon_caret_up_white),
                        null
                    )
                }
                // Evaluated after isSelected was set, so this branch always shows the section.
                after?.visibility = if (header.isSelected) View.VISIBLE else View.GONE
            }
        }
    }

    private fun getRosa() {
        // Observes with the fragment as lifecycle owner; Loading emissions change nothing.
        educationViewModel.getRosaItems().observe(this) { response ->
            when (response) {
                is Resource.Loading -> {}
                is Resource.Success -> {
                    val list: ArrayList<RosaApi.RosaItems> = arrayListOf()
                    // Keeps only items whose type is exactly "Video", in their original order; a
                    // null data list gives an empty adapter.
                    response.data?.forEach {
                        if (it.type == "Video") {
                            list.add(it)
                        }
                    }
                    // Replaces the layout manager and adapter on every Success emission.
                    view?.findViewById<RecyclerView>(R.id.videoRecyclerView)?.apply {
                        layoutManager = LinearLayoutManager(context)
                        adapter = RosaVideoAdapter(list)
                    }
                }
                is Resource.Error -> {
                    // A 401 shows the timeout dialog; any other error shows the system-issue
                    // dialog, whose callback closes the activity.
                    if (response.error.statusCode == 401) {
                        DialogHelper.timeOutDialog(requireActivity())
                    } else {
                        DialogHelper.systemIssueDialog(requireActivity()) {
                            requireActivity().finish()
                        }
                    }
                }
            }
        }
    }
}
