/*
 * Dialog that shows a ListSelectAdapter's list and, on confirm, passes the adapter's selected item
 * to a callback.
 */
package com.calvirio.widgets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import kotlinx.android.synthetic.main.dialog_list.*

class ListViewDialog<T : RecyclerView.ViewHolder, K>(private val ctx: Context, internal val adapter: ListSelectAdapter<T, K>,
                                                     val listener: (K) -> Unit) : Dialog(ctx) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view references below resolve against this layout, so they can be used
        // only after it is set.
        setContentView(R.layout.dialog_list)

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = adapter
        // Opens scrolled to the position the adapter reports as selected.
        recyclerView.scrollToPosition(adapter.getSelectedIndex())

        confirm.setOnClickListener {
            listener(adapter.getSelected())
            dismiss()
        }

        // Cancel closes the dialog without calling the listener.
        cancel.setOnClickListener {
            dismiss()
        }
    }

}
