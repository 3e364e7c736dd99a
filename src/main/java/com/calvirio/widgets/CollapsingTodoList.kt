package com.calvirio.widgets

import android.content.Context
import android.database.DataSetObserver
import android.icu.text.NumberFormat
import android.util.AttributeSet
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.calvirio.R
import com.calvirio.home.TodoListState
import com.calvirio.utils.DateHelper

class CollapsingTodoList: FrameLayout {
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        inflate(context, R.layout.layout_collapsing_menu, this)

        // Styled attributes are read by position in the CollapsingTodoList styleable: index 2 is
        // the title, and 0 and 1 are the collapsed and expanded icons. A missing icon resource
        // returns -1, which is mapped to null.
        context.theme.obtainStyledAttributes(attrs, R.styleable.CollapsingTodoList, 0, 0).apply {

            try {
                title = getString(2) ?: ""
                collapsedIcon = getResourceId(
                    0,
                    -1).takeIf { it != -1 }
                expandedIcon = getResourceId(
                    1,
                    -1).takeIf { it != -1 }

            } finally {
                // Runs in finally so the TypedArray is returned even if reading an attribute
                // throws.
                recycle()
            }
        }

        // The header toggles expansion on each click, but setState can turn its clickability off,
        // as setEmpty does.
        findViewById<ConstraintLayout>(R.id.collapsingMenuContainer)?.setOnClickListener {
            // toggle state
            setExpanded(!isExpanded)
        }

        // Intercepts the loading clicks
        findViewById<FrameLayout>(R.id.collapsingMenuLoading)?.setOnClickListener {
        }

        // set initial
        collapsedIcon?.let {
            // Sets the image directly instead of through the icon setter, so icon stays null until
            // the first setExpanded call.
            findViewById<ImageView>(R.id.collapsingMenuIcon)?.setImageResource(it)
        }
    }

    /**
     * Only setExpanded writes this, and setState only resets it through setComplete and setEmpty.
     */
    private var isExpanded = false
    var icon: Int? = null
        /**
         * The setter is private and only setExpanded assigns it; a null value clears the image
         * instead of leaving the previous one.
         */
        private set(value) {
            field = value
            // clear the icon when there is none to show
            value?.let {
                findViewById<ImageView>(R.id.collapsingMenuIcon)?.setImageResource(it)
            } ?: findViewById<ImageView>(R.id.collapsingMenuIcon)?.setImageDrawable(null)
        }
    private var collapsedIcon: Int? = null
    private var expandedIcon: Int? = null
    var title  = ""
        set(value) {
            field = value
            findViewById<AppCompatTextView>(R.id.collapsingMenuTitle)?.text = value
        }

    var loading: Boolean = false
        set(value) {
            field = value
            findViewById<FrameLayout>(R.id.collapsingMenuLoading)?.isVisible = value

        }

    /**
     * Rows are rebuilt before the observer is registered, so a newly set adapter is drawn at once
     * even without a data change.
     */
    var adapter: ListAdapter? = null
        set(value) {
            field = value
            invalidateCollapsingViews()
            field?.registerDataSetObserver(dataSetObserver)
        }
    /**
     * Each assignment rewrites the counter text.
     */
    private var toDoCount: Int? = null
        set(value) {
            field = value
            updateCounter()
        }


    /**
     * Both callbacks rebuild every row, so an adapter's notifyDataSetChanged or
     * notifyDataSetInvalidated refreshes the visible list.
     */
    private val dataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            invalidateCollapsingViews()
        }

        override fun onInvalidated() {
            super.onInvalidated()
            invalidateCollapsingViews()
        }
    }

    /**
     * Keeps four things in sync from one flag: the list container visibility, the icon (expanded
     * or collapsed), the caret direction and isExpanded itself.
     */
    private fun setExpanded(value: Boolean) {
        isExpanded = value
        // toggle list
        findViewById<FrameLayout>(R.id.collapsingMenuListContainer)?.isVisible = value

        if (isExpanded) {
            icon = expandedIcon
        } else {
            icon = collapsedIcon
        }

        val arrowIcon = if (isExpanded)
            R.drawable.ic_icon_caret_up_teal
        else
            R.drawable.ic_icon_caret_down_teal

        findViewById<ImageView>(R.id.collapsingMenuArrow)?.setImageResource(arrowIcon)
    }

    /**
     * Undoes setStatusText by hiding the status text and showing the row container again.
     */
    private fun initWithAdapter(adapter: BaseAdapter, todoCount: Int = 0) {
        this.adapter = adapter
        this.toDoCount = todoCount
        findViewById<TextView>(R.id.emptyStateText)?.isVisible = false
        findViewById<LinearLayout>(R.id.collapsingMenuListView).isVisible = true
    }

    fun setState(
        state: TodoListState,
        adaptorFactory: (TodoListState.Items) -> BaseAdapter
    ) {
        // Disabled hides the whole view and Loading shows the click-swallowing overlay. Only
        // Loaded subtypes are handled below, so other states change nothing else.
        this.isVisible = state !is TodoListState.Disabled
        this.loading = state is TodoListState.Loading

        when(state) {
            is TodoListState.Loaded -> {
                when(state) {
                    is TodoListState.Items -> {
                        findViewById<ImageView>(R.id.collapsingMenuArrow)?.isVisible = true
                        findViewById<ConstraintLayout>(R.id.collapsingMenuContainer)?.isClickable = true
                        findViewById<TextView>(R.id.collapsingMenuCounter)?.isVisible = true
                        findViewById<ImageView>(R.id.collapsingMenuCounterBackground)?.isVisible = true
                        findViewById<ImageView>(R.id.collapsingMenuCounterComplete)?.isVisible = false
                        // CompleteToday is an Items subtype, so the counter views just shown are
                        // hidden again and the list collapses, while the adapter is still
                        // installed next.
                        if (state is TodoListState.CompleteToday) {
                            setComplete()
                        }
                        // The factory is called on each setState with Items, and the resulting
                        // adapter replaces the current one.
                        initWithAdapter(adaptorFactory(state), state.toDoCount)
                    }

                    TodoListState.Empty -> {
                        setEmpty()
                    }

                    TodoListState.Error -> {
                        loading = false
                    }

                    is TodoListState.Paused -> {
                        setPaused(state)
                    }

                    is TodoListState.UpNext -> setUpNextState(state)

                    is TodoListState.Finished -> setFinished(state)
                }
            }
        }
    }

    /**
     * Clears any adapter-built rows so the status text takes their place; the adapter itself stays
     * set.
     */
    private fun setStatusText(text: String) {
        findViewById<LinearLayout>(R.id.collapsingMenuListView).removeAllViews()
        findViewById<LinearLayout>(R.id.collapsingMenuListView).isVisible = false

        findViewById<TextView>(R.id.emptyStateText)?.let { textView ->
            textView.isVisible = true
            textView.text = text
        }
    }

    /**
     * The counter is made invisible rather than gone, so it still takes its space in the header
     * layout.
     */
    private fun setPaused(state: TodoListState.Paused) {
        findViewById<TextView>(R.id.collapsingMenuCounter)?.isInvisible = true
        findViewById<ImageView>(R.id.collapsingMenuCounterBackground)?.isInvisible = true
        findViewById<ImageView>(R.id.collapsingMenuArrow)?.isVisible = true
        findViewById<ConstraintLayout>(R.id.collapsingMenuContainer)?.isClickable = true

        setStatusText(context.getString(state.descriptionId))
    }

    private fun setUpNextState(state: TodoListState.UpNext) {
        findViewById<TextView>(R.id.collapsingMenuCounter)?.text = NumberFormat.getInstance().format(0)
        findViewById<ImageView>(R.id.collapsingMenuCounterBackground)?.setImageResource(R.drawable.count_zero_mat)
        findViewById<ImageView>(R.id.collapsingMenuArrow)?.isVisible = true
        findViewById<ConstraintLayout>(R.id.collapsingMenuContainer)?.isClickable = true

        // nextDate is tried in DATE_TIME_FORMAT first and in the ISO offset format only if that
        // throws. If the second parse throws, the exception escapes setState. If either step
        // yields null, no status text is set and the previous rows or text remain.
        try {
            DateHelper.DATE_TIME_FORMAT.parse(state.nextDate)
        } catch (e: Exception) {
            DateHelper.DATE_TIME_ISO_OFFSET_FORMAT.parse(state.nextDate)
        }?.let { date ->
            DateHelper.getYearMonthDate(date)?.let { date ->
                setStatusText(context.getString(state.formatId, date))
            }
        }
    }

    /**
     * Matches setPaused except for the state type that supplies the description string.
     */
    private fun setFinished(state: TodoListState.Finished) {
        findViewById<TextView>(R.id.collapsingMenuCounter)?.isInvisible = true
        findViewById<ImageView>(R.id.collapsingMenuCounterBackground)?.isInvisible = true
        findViewById<ImageView>(R.id.collapsingMenuArrow)?.isVisible = true
        findViewById<ConstraintLayout>(R.id.collapsingMenuContainer)?.isClickable = true

        setStatusText(context.getString(state.descriptionId))
    }

    /**
     * Replaces the numeric counter and its background with the completion mark and forces the list
     * closed.
     */
    private fun setComplete() {
        setExpanded(false)
        findViewById<ImageView>(R.id.collapsingMenuCounterComplete)?.isVisible = true

        findViewById<TextView>(R.id.collapsingMenuCounter)?.isVisible = false
        findViewById<ImageView>(R.id.collapsingMenuCounterBackground)?.isVisible = false
    }

    /**
     * Shows a zero counter, hides the arrow and makes the header unclickable, so the empty list
     * cannot be expanded.
     */
    private fun setEmpty() {
        setExpanded(false)
        findViewById<TextView>(R.id.collapsingMenuCounter)?.text = NumberFormat.getInstance().format(0)
        findViewById<ImageView>(R.id.collapsingMenuCounterBackground)?.setImageResource(R.drawable.count_zero_mat)
        findViewById<ImageView>(R.id.collapsingMenuArrow)?.isVisible = false
        findViewById<ConstraintLayout>(R.id.collapsingMenuContainer)?.isClickable = false
    }

    /**
     * Called from the adapter setter and the observer, and it always hides the loading overlay.
     */
    private fun invalidateCollapsingViews() {
        loading = false

        // Each row is created fresh with a null convertView. For example, an adapter with count 3
        // adds the views for positions 0, 1 and 2, in that order.
        findViewById<LinearLayout>(R.id.collapsingMenuListView)?.let { listView ->
            listView.removeAllViews()

            adapter?.let { adapter ->
                (0 until adapter.count).forEach { index ->
                    adapter.getView(index, null, listView).let {
                        listView.addView(it)
                    }
                }
            }

            // This sets the clickability of the FrameLayout itself, not the header container, and
            // it is true only while an adapter is set.
            isClickable = adapter != null
        }
    }

    private fun updateCounter() {
        // Uses the default locale's number format, so a count of 1234 shows as "1,234" in an
        // English locale.
        findViewById<TextView>(R.id.collapsingMenuCounter)?.text = NumberFormat.getInstance().format(toDoCount)
    }
}
