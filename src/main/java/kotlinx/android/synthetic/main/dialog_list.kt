/*
 * Looks up views of a Dialog's content by id on every read; the content must be set first, or the
 * read throws.
 */
package kotlinx.android.synthetic.main.dialog_list

import android.app.Dialog
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R

val Dialog.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Dialog.confirm: Button get() = findViewById(R.id.confirm)
val Dialog.cancel: Button get() = findViewById(R.id.cancel)
