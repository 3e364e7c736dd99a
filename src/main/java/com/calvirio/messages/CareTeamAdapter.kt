/*
 * Binds a fixed list of care team members to rows that show a formatted name and an avatar. Each
 * bind first shows a placeholder image. For a member with an avatar, it then launches a coroutine
 * in the given lifecycle scope that fetches and decodes the image. The row's view tag records the
 * member it was last bound to, so a late bitmap is applied only if the recycled row still shows
 * that member.
 */
package com.calvirio.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.calvirio.R
import com.calvirio.network.clinician.CareTeamMember
import com.calvirio.network.patient.AvatarApi
import com.calvirio.utils.LanguageUtil
import com.calvirio.utils.decodeBitmap
import kotlinx.coroutines.flow.singleOrNull

class CareTeamAdapter(
    private val  careTeamList: List<CareTeamMember>,
    private val lifecycleScope: LifecycleCoroutineScope
) : RecyclerView.Adapter<CareTeamAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_care_team, parent, false)
        return ViewHolder(view)
    }
    override fun getItemCount() = careTeamList.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) = viewHolder.itemView.run {

        val member = careTeamList[position]
        tag = member

        findViewById<TextView>(R.id.careTeamTitle).text = with(LanguageUtil) { member.formatName() }
        // Resetting to the placeholder first stops a recycled row from keeping the previous
        // member's avatar while the new one loads.
        findViewById<ShapeableImageView>(R.id.careTeamImage).setImageResource(R.drawable.avatar_background)

        if (member.hasAvatar) {
            //Avatar
            lifecycleScope.launchWhenStarted {
                val imageStream = AvatarApi.getAvatar(member.id)
                // singleOrNull gives null when the decoded flow emits no bitmap or more than one,
                // and then the placeholder stays.
                imageStream
                        .decodeBitmap()
                        .singleOrNull()
                        ?.let {
                            if (tag === member) {
                                findViewById<ShapeableImageView>(R.id.careTeamImage).setImageBitmap(it)
                            }
                        }
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }
}
