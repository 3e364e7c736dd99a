/*
 * Base adapter for selectable lists, reporting the chosen item and its position.
 */
package com.calvirio.widgets

import androidx.recyclerview.widget.RecyclerView

abstract class ListSelectAdapter<T : RecyclerView.ViewHolder, K> : RecyclerView.Adapter<T>() {
    abstract fun getSelected(): K
    abstract fun getSelectedIndex(): Int
}
