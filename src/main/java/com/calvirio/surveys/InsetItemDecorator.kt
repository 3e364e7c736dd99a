/*
 * Item decoration that applies fixed insets only to rows whose view holder passes the selector.
 * Every other row gets RecyclerView's default offsets.
 */
package com.calvirio.surveys

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class InsetItemDecorator(private val insets: Rect, private val selector: (RecyclerView.ViewHolder) -> Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val holder: RecyclerView.ViewHolder = parent.getChildViewHolder(view)

        when {
            // The selector runs once per child each time offsets are measured, so it should be
            // cheap.
            selector(holder) -> {
                outRect.set(insets)
            }
            else -> super.getItemOffsets(outRect, view, parent, state)
        }
    }
}
