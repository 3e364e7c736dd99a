/*
 * Draws a themed divider after selected RecyclerView items, reserving space for it in
 * getItemOffsets and painting it in onDraw. Both passes ask shouldHaveDivider, so reserved space
 * and drawing agree: the last adapter item never gets a divider, and otherwise the selector
 * decides. The divider starts as the theme's listDivider and can be replaced through drawable.
 * While it is null, nothing is reserved or drawn.
 */
package com.calvirio.surveys

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.utils.getChildViewHolderFromPosition
import kotlin.math.roundToInt

/**
 * The selector receives the current holder and a function that looks up the next item's holder
 * only if the selector calls it.
 */
class SectionDividerItemDecorator(
    context: Context,
    orientation: Int,
    private val selector: (RecyclerView.ViewHolder, (() -> RecyclerView.ViewHolder?)) -> Boolean
) : RecyclerView.ItemDecoration() {

    private var divider: Drawable? = null

    /**
     * Current orientation. Either [HORIZONTAL] or [VERTICAL]
     */
    var orientation: Int = orientation
        set(value) {
            validateOrientation(value)
            field = value
        }

    /**
     * The [Drawable] used as a divider.
     */
    var drawable: Drawable?
        get() = divider
        set(value) {
            // Null is refused, but the getter still returns null when the theme supplied no
            // divider and none was set.
            divider = value ?: throw IllegalArgumentException("Required value was null.")
        }

    /**
     * One rectangle is overwritten for each child while drawing.
     */
    private val bounds = Rect()

    init {
        // ATTRS holds only listDivider, so index 0 is that attribute. The TypedArray is recycled
        // after reading.
        context.obtainStyledAttributes(ATTRS).apply {
            divider = getDrawable(0)
            if (divider == null) {
                Log.w(
                    "SectionDividerItemDecoration",
                    "@android:attr/listDivider was not set in the theme used for this DividerItemDecoration. " +
                            "Please set that attribute all call setDrawable()"
                )
            }
            recycle()
        }
        validateOrientation(orientation)
    }

    private fun validateOrientation(orientation: Int) {
        require(!(orientation == HORIZONTAL && orientation == VERTICAL)) {
            "Invalid orientation. It should be either HORIZONTAL OR VERTICAL"
        }
    }

    // No divider after the last item; otherwise the selector decides, given a lazy lookup of the next holder.
    private fun shouldHaveDivider(view: View, parent: RecyclerView): Boolean {
        // This is the position of the following item. With 5 items, the view at position 4 gives
        // 5, which equals itemCount, so it gets no divider.
        val childAdapterPosition = parent.getChildAdapterPosition(view) + 1
        // With no adapter, itemCount is null, so this check fails and the selector still runs.
        if (childAdapterPosition == parent.adapter?.itemCount) return false

        val viewHolder = parent.getChildViewHolder(view)
        return selector(viewHolder) { parent.getChildViewHolderFromPosition(childAdapterPosition) }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The local copy lets the mutable property smart-cast to non-null.
        val divider = divider
        if (divider != null && shouldHaveDivider(view, parent)) {
            // Space is reserved below the item (vertical) or to its right (horizontal), sized to
            // the divider; without a divider no space is reserved.
            if (orientation == VERTICAL) {
                outRect.set(0, 0, 0, divider.intrinsicHeight)
            } else {
                outRect.set(0, 0, divider.intrinsicWidth, 0)
            }
        } else {
            // The default sets all four offsets to zero.
            super.getItemOffsets(outRect, view, parent, state)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager
        // onDraw paints beneath the item views.
        if (layoutManager == null || divider == null) return

        if (orientation == RecyclerView.VERTICAL) {
            drawVertical(canvas, parent)
        } else {
            drawHorizontal(canvas, parent)
        }
    }

    private fun drawHorizontal(canvas: Canvas, parent: RecyclerView) {
        val divider = divider ?: return

        // The save is paired with the restore after the loop, so the clip does not reach later
        // drawing.
        canvas.save()
        val left: Int
        val right: Int
        // Here left and right hold the top and bottom of the strip. It lies inside the vertical
        // padding with a clip, or spans the full height.
        if (parent.clipToPadding) {
            left = parent.paddingTop
            right = parent.height - parent.paddingBottom
            canvas.clipRect(
                parent.paddingLeft, left,
                parent.width - parent.paddingRight, right
            )
        } else {
            left = 0
            right = parent.height
        }

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            if (!shouldHaveDivider(child, parent)) continue

            checkNotNull(parent.layoutManager).getDecoratedBoundsWithMargins(child, bounds)
            // The right edge follows the decorated bounds, which include the reserved offset, plus
            // translationX, so the divider moves with animated items. It extends left by
            // intrinsicWidth.
            val dividerLeft = bounds.right + child.translationX.roundToInt()
            divider.setBounds(dividerLeft - divider.intrinsicWidth, left, dividerLeft, right)
            divider.draw(canvas)
        }
        canvas.restore()
    }

    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        val divider = divider ?: return

        canvas.save()
        val left: Int
        val right: Int
        // With clipToPadding, the divider spans the width inside the horizontal padding; otherwise
        // it spans the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(
                left, parent.paddingTop,
                right, parent.height - parent.paddingBottom
            )
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            if (!shouldHaveDivider(child, parent)) continue

            parent.getDecoratedBoundsWithMargins(child, bounds)
            // For example, a bottom of 300 and a translationY of 12.4 give 312, so a divider 2 px
            // tall fills 310 to 312.
            val dividerTop = bounds.bottom + child.translationY.roundToInt()
            divider.setBounds(left, dividerTop - divider.intrinsicHeight, right, dividerTop)
            divider.draw(canvas)
        }
        canvas.restore()
    }

    companion object {
        const val HORIZONTAL = RecyclerView.HORIZONTAL
        const val VERTICAL = RecyclerView.VERTICAL
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }

}
