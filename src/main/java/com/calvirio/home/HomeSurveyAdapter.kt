/*
 * Shows to-do survey items in a list and opens a survey screen when an open item is tapped.
 * getView reuses rows through a ViewHolder kept in the row's tag, binds the item's name and click
 * handler, then applies the open or completed styling. A tap first checks network access, then
 * builds SurveyArguments from the item and adds a SurveyFragment on top of the activity's main
 * container.
 */
package com.calvirio.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.fragment.app.findFragment
import com.calvirio.R
import com.calvirio.network.calendar.TodoItem
import com.calvirio.surveys.SurveyArguments
import com.calvirio.surveys.SurveyFragment
import com.calvirio.surveys.prepare
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.utils.forwardAnimations

/**
 * Wraps a fixed list, and each item's id is simply its position.
 */
class HomeSurveyAdapter(private val todoLists: List<TodoItem>) : BaseAdapter() {
    override fun getCount() = todoLists.size

    override fun getItem(position: Int): Any {
        return todoLists[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        // Only new rows are inflated and given a holder, so findViewById runs once per row and
        // recycled rows reuse the holder already in their tag.
        if (convertView == null) {
            view = inflateView(parent)
            view.tag = ViewHolder(view)
        }
        // Not null here, because the row was either recycled or just inflated above.
        val viewHolder = view!!.tag as ViewHolder
        val todoItem = todoLists[position]
        viewHolder.bind(todoItem)

        // update ui
        if (position == 0 && todoItem.isIncomplete) {
            viewHolder.firstItemIncomplete()
        } else if (todoItem.isIncomplete) {
            viewHolder.incompleteItem()
        } else {
            viewHolder.completedItem()
        }
        return view
    }

    class ViewHolder(view: View) {
        internal val txtEventName: TextView = view.findViewById(R.id.txtEventName)
        internal val imgTask: ImageView = view.findViewById(R.id.imgTask)
        internal val throughIcon: ImageView = view.findViewById(R.id.throughIcon)
        internal val imgTaskCompleted: ImageView = view.findViewById(R.id.imgTaskCompleted)
        internal val todoTaskLayout: ViewGroup = view.findViewById(R.id.todoListLayout)

        internal fun bind(todoItem: TodoItem) {
            txtEventName.text = todoItem.eventName

            // The listener is replaced on each bind so a recycled row opens the survey for its
            // current item; the activity is found through the fragment that hosts the list.
            todoTaskLayout.setOnClickListener(View.OnClickListener { view ->
                val activity = view.findFragment<Fragment>().requireActivity()
                // Without a connection only the dialog is shown and no survey is opened.
                if (!Global.isNetworkConnected(activity)) {
                    DialogHelper.internetCheckDialog(activity)
                    return@OnClickListener
                }

                val args = SurveyArguments(
                    eventId = todoItem.eventId,
                    eventDate = todoItem.eventDate,
                    tickSignature = todoItem.tickSignature,
                    isCompleted = false
                )

                val surveyFragment = SurveyFragment()
                surveyFragment.prepare(args)

                // The survey is added rather than replaced, so the home screen stays underneath
                // it.
                activity.supportFragmentManager.commit {
                    forwardAnimations()
                    add(R.id.mainFrameContainer, surveyFragment, this::class.simpleName)
                }
            })
        }

        internal fun firstItemIncomplete() {
            incompleteItem()
        }

        internal fun incompleteItem() {
            imgTask.visibility = View.VISIBLE
            imgTaskCompleted.visibility = View.GONE
            throughIcon.visibility = View.VISIBLE
            todoTaskLayout.isEnabled = true
            txtEventName.setAlpha(1f)
            imgTaskCompleted.setAlpha(1f)
        }

        internal fun completedItem() {
            imgTask.visibility = View.GONE
            imgTaskCompleted.visibility = View.VISIBLE
            throughIcon.visibility = View.GONE
            // Disabling the row stops its click listener from firing, so completed items cannot
            // reopen a survey.
            todoTaskLayout.isEnabled = false
            // completed items are dimmed
            txtEventName.setAlpha(0.5f)
            imgTaskCompleted.setAlpha(0.5f)
        }
    }

    companion object {
        /**
         * attachToRoot is false because the list attaches the row itself; the parent only supplies
         * layout params.
         */
        fun inflateView(parent: ViewGroup): View {
            return LayoutInflater.from(parent.context).inflate(
                R.layout.item_home_todo_list,
                parent,
                false
            )
        }
    }
}
