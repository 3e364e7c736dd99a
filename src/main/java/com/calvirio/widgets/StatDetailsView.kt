/*
 * Inflates a progress layout holding education, survey and exercise sections, each a
 * ConstraintLayout Group with a donut and an arrow. setStats shows the title and the enabled
 * groups and wires their clicks, and setStatValues feeds the donuts, with null treated as 0.
 * Tapping a group expands it at full alpha, switches its arrow and shows its description string,
 * while dimming the other groups. Tapping the expanded group again restores every group and hides
 * the description. selected holds the expanded group.
 */
package com.calvirio.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.calvirio.R
import com.calvirio.network.calendar.TodoItem

class StatDetailsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.layout_my_progress, this)
    }

    //The int param is the string for the details view
    private val statGroups = mutableMapOf<TodoItem.EventType, Pair<Group, Int>>()

    private var selected: Group? = null

    fun setStats(education: Boolean, survey: Boolean, exercise: Boolean) {

        // With no type enabled, only the title is hidden, and the groups keep their layout
        // visibility.
        if (!education && !survey && !exercise) {
            findViewById<TextView>(R.id.myProgressTitle)?.visibility = View.GONE
            return
        }

        findViewById<TextView>(R.id.myProgressTitle)?.visibility = View.VISIBLE

        if (education) {
            statGroups[TodoItem.EventType.EDUCATION] = findViewById<Group>(R.id.myProgressEducationGroup) to R.string.home_adherence_education
        }

        if (survey) {
            statGroups[TodoItem.EventType.SURVEY] = findViewById<Group>(R.id.myProgressSurveyGroup) to R.string.home_adherence_survey
        }

        if (exercise) {
            statGroups[TodoItem.EventType.EXERCISES] = findViewById<Group>(R.id.myProgressExerciseGroup) to R.string.home_adherence_exercises
        }

        // A Group only references views, so the click listener goes on each referenced view.
        for (it in statGroups.values) {
            val group = it.first
            group.visibility = View.VISIBLE
            group.setAllOnClickListener { toggle(group) }
        }
    }

    fun setStatValues(education: Double?, survey: Double?, exercise: Double?) {
        findViewById<DonutProgressWidget>(R.id.educationDonut)
            .setDonutProgress(education ?: 0.0)
        findViewById<DonutProgressWidget>(R.id.surveyDonut)
            .setDonutProgress(survey ?: 0.0)
        findViewById<DonutProgressWidget>(R.id.exerciseDonut)
            .setDonutProgress(exercise ?: 0.0)
    }

    /**
     * Sets the on click listeners to an external function
     */
    private fun Group.setAllOnClickListener(listener: (View) -> Unit) {
        // Ids are resolved from rootView, so the lookup searches the whole window hierarchy rather
        // than just this view.
        this.referencedIds.forEach { referencedId ->
            rootView.findViewById<View>(referencedId).setOnClickListener(listener)
        }
    }

    /**
     * Set the alpha of the entire group
     */
    private fun Group.setAllAlpha(alpha: Float) {
        this.referencedIds.forEach { referencedId ->
            rootView.findViewById<View>(referencedId).alpha = alpha
        }
    }

    /**
     * The default alpha of 0.5 dims a group, while minimizeAll passes 1f to restore it.
     */
    private fun Group.minimize(alpha: Float = 0.5f) {
        setAllAlpha(alpha)
        minimizeArrow()
        selected = null
    }

    /**
     * The arrow is whichever referenced view has the tag "arrow", and it is changed only when that
     * view is an ImageView. up=true sets the caret-down drawable.
     */
    private fun Group.minimizeArrow(up: Boolean = true) {
        val arrow = when(up) {
            true -> R.drawable.ic_icon_caret_down_teal
            false -> R.drawable.ic_icon_caret_up_teal
        }
        this.referencedIds.map { referencedId ->
            rootView.findViewById<View>(referencedId)
        }.firstOrNull {
            it.tag == "arrow"
        }?.let { (it as? ImageView)?.setImageResource(arrow) }
    }

    private fun toggle(group: Group) {
        if (selected == group) minimizeAll()
        else showOnly(group)
    }

    private fun minimizeAll() {
        // Each minimize call also clears selected, so the next tap expands a group again.
        findViewById<TextView>(R.id.myProgressDescription).visibility = View.GONE
        statGroups.values.map { it.first }.forEach { it.minimize(1f) }
    }

    private fun showOnly(group: Group) {
        statGroups.values.map { it.first }.filter { it != group }
            .forEach { it.minimize() }

        group.setAllAlpha(1f)
        group.minimizeArrow(false)

        findViewById<TextView>(R.id.myProgressDescription)?.let {
            it.visibility = View.VISIBLE
            val resources = it.resources
            it.text = resources.getString(statGroups.values.first { value -> value.first == group }.second)
        }

        // This is set last because the minimize calls above clear selected.
        selected = group
    }

}
