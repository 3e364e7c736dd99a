/*
 * Binds each RosaApi.RosaItems entry to an item_rosa_video row that shows its name. Tapping the
 * row opens RosaVideoActivity and passes the item's url under the videoUrl key that the activity
 * reads.
 */
package com.calvirio.education

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.network.calendar.RosaApi
import kotlinx.android.synthetic.main.item_rosa_video.view.*
import java.util.ArrayList

class RosaVideoAdapter(private val rosaItemsArrayList: ArrayList<RosaApi.RosaItems>) :
    RecyclerView.Adapter<RosaVideoAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_rosa_video,
            parent,
            false
        )
        return ViewHolder(view)

    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        with(viewHolder.itemView) {

            txtVideoTitle?.text = rosaItemsArrayList[position].name

            // Formats the rosa_video string with the fixed values 1 and 57, not with anything from
            // the item.
            txtVideoTime?.text =
                context.getString(com.calvirio.R.string.rosa_video, 1, 57)

            // The tap starts the activity from the clicked view's own context, and the url comes
            // from the position captured at bind time.
            videoContainer?.setOnClickListener {
                it.context.startActivity(
                    Intent(it.context, RosaVideoActivity::class.java)
                        .apply { putExtra("videoUrl", rosaItemsArrayList[position].url) }
                )
            }

        }

    }

    override fun getItemCount() = rosaItemsArrayList.size

}
