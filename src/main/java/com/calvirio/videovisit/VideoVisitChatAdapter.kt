/*
 * Shows a paged list of chat messages in a RecyclerView, with a blank spacer row before the first
 * message and after the last. Every position passes through getItemCount, getItemViewType and
 * getItem, which shift the paged list by one so that the spacers sit at the ends. The view model
 * set by the host turns each Message into the text and flags that a row shows. The paging differ
 * reports positions without the leading spacer, so both list replacement and insertions end in a
 * full notifyDataSetChanged, and insertions also report the bare message count to a listener.
 */
package com.calvirio.videovisit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.utils.DateHelper
import com.calvirio.utils.dpToPx
import com.twilio.chat.Message

/**
 * View type for the two spacer rows; every other position is a message row.
 */
private const val HEADER_FOOTER_VIEW_TYPE = 1
private const val MESSAGE_VIEW_TYPE = 2

class VideoVisitChatAdapter :
    PagedListAdapter<Message, RecyclerView.ViewHolder>(messageDiffCallback) {

    companion object MessageDiff {
        /**
         * Rows match by message sid, and a matched row counts as unchanged while its attributes
         * are equal, so no other field of the message is compared.
         */
        val messageDiffCallback = object : DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
                return oldItem.sid == newItem.sid
            }

            override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
                return oldItem.attributes == newItem.attributes
            }
        }
    }

    /**
     * Must be set before rows are bound: while it is null, onBindViewHolder puts no message into a
     * row.
     */
    var viewModel: VideoVisitChatViewModel? = null
    /**
     * Receives the message count alone, without spacers; for example an empty chat reports 0
     * although getItemCount returns 2.
     */
    var onCountChangedListener: ((Int) -> Unit)? = null

    /**
     * Registered only between attach and detach. It handles insertions only, and the
     * notifyDataSetChanged it issues arrives as onChanged, which is not overridden, so it does not
     * trigger itself again.
     */
    private val dataSetObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            // Reports the number of messages, without the spacer items
            onCountChangedListener?.invoke(super@VideoVisitChatAdapter.getItemCount())
            // Inserted positions exclude the leading spacer, so the rows are bound again.
            notifyDataSetChanged()
        }
    }

    inner class SpaceViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(message: MessageViewInfo) {
            // Both groups are set on every bind because a recycled holder may last have shown the
            // other kind of message.
            if (message.isUser) {
                itemView.findViewById<Group>(R.id.chatItemReceivedGroup)?.visibility = View.GONE
                itemView.findViewById<Group>(R.id.chatItemSentGroup)?.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.chatItemSent)?.text = message.content
                itemView.findViewById<TextView>(R.id.chatItemSentTime)?.text =
                    DateHelper.getTime(message.createdAt)
            } else {
                itemView.findViewById<Group>(R.id.chatItemReceivedGroup)?.visibility = View.VISIBLE
                itemView.findViewById<Group>(R.id.chatItemSentGroup)?.visibility = View.GONE
                itemView.findViewById<TextView>(R.id.chatItemReceived)?.text = message.content
                itemView.findViewById<TextView>(R.id.chatItemReceivedTime)?.text =
                    "${message.senderName}, ${DateHelper.getTime(message.createdAt)}"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == HEADER_FOOTER_VIEW_TYPE) {
            val space = View(parent.context)
            // The spacer height is 16 passed through dpToPx and truncated to whole pixels.
            val padding = 16.dpToPx(space.context).toInt()
            space.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding)
            SpaceViewHolder(space)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_video_visit_chat, parent, false)
            MessageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == MESSAGE_VIEW_TYPE) {
            // A null item, such as a placeholder for a page not yet loaded, leaves the row
            // unbound.
            val message = getItem(position) ?: return
            viewModel?.getMessageInformation(message)?.let { messageInfo ->
                (holder as? MessageViewHolder)?.bind(messageInfo)
            }
        }
    }

    // One spacer item before and one after the messages
    override fun getItemCount(): Int {
        return super.getItemCount() + 2
    }

    // Skips the leading spacer item
    override fun getItem(position: Int): Message? {
        return super.getItem(position - 1)
    }

    /**
     * With 3 messages, positions 0 and 4 (3 + 1) are spacers and positions 1 to 3 show messages 0
     * to 2 through getItem.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0, super.getItemCount() + 1 -> HEADER_FOOTER_VIEW_TYPE
            else -> MESSAGE_VIEW_TYPE
        }
    }

    // The list differ reports positions without the leading spacer, so the shifted rows are bound
    // again once a new list is in place.
    override fun onCurrentListChanged(previousList: PagedList<Message>?, currentList: PagedList<Message>?) =
        notifyDataSetChanged()

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Pairs with the registration on attach, so the observer stops reporting counts once the
        // list is gone.
        unregisterAdapterDataObserver(dataSetObserver)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        registerAdapterDataObserver(dataSetObserver)
    }
}
