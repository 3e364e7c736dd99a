/*
 * Binds a paged list of chat messages into two row layouts, one for messages sent by the patient
 * and one for messages from clinicians, chosen by comparing each sender id with patientId. Text,
 * visibility and time are set synchronously during binding. Coroutines in the given lifecycle
 * scope then load a media thumbnail and, for clinician rows, the sender's avatar. Rows are
 * recycled while those coroutines run, so each holder records in boundItem the message it was last
 * bound to. A loaded result is applied only if that reference is still the same message object.
 * Tapping a loaded thumbnail opens MessageMediaFragment through the parent fragment manager of the
 * enclosing TabMessagesFragment.
 */
package com.calvirio.messages

import android.media.ThumbnailUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.commitNow
import androidx.fragment.app.findFragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.calvirio.R
import com.calvirio.network.FileType
import com.calvirio.network.Resource
import com.calvirio.network.isImage
import com.calvirio.network.message.Message
import com.calvirio.network.patient.AvatarApi
import com.calvirio.network.toFileTypeByContent
import com.calvirio.utils.AppHelper
import com.calvirio.utils.DateHelper
import com.calvirio.utils.ImageHelper
import com.calvirio.utils.LanguageUtil
import com.calvirio.utils.decodeBitmap
import com.calvirio.utils.setOnDebounceClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.singleOrNull
import java.io.File

class MessagesAdapter(
    private val patientId: Int,
    private val lifecycleScope: LifecycleCoroutineScope
) : PagedListAdapter<Message, MessagesAdapter.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Diff rules for the paged list: two messages are the same row when their messageId matches. A
     * row is rebound only when the text or the media url changes, so changes to other fields, such
     * as sender name or date, do not trigger a rebind.
     */
    companion object MessageDiff {
        val DIFF_CALLBACK = object :
            DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean =
                oldItem.messageId == newItem.messageId

            override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean =
                oldItem.message == newItem.message && oldItem.url == newItem.url

        }
    }

    /**
     * boundItem is compared by identity inside the async callbacks. defaultAvatar is captured from
     * the freshly inflated layout so it can be restored before a sender avatar loads; it is null
     * when the layout has no itemMessageAvatar view.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var boundItem: Message? = null
        val defaultAvatar =
            view.findViewById<ShapeableImageView?>(R.id.itemMessageAvatar)?.drawable
    }

    /**
     * View type 0 inflates the patient layout and any other value inflates the clinician layout;
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    if (viewType == 0) {
                        R.layout.item_message_patient
                    } else {
                        R.layout.item_message_clinician
                    }, parent, false
                )
        )

    /**
     * A placeholder item that is not loaded yet gets type 1, because null?.fromId is null and
     * never equals the Int patientId.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position)?.fromId == patientId) 0 else 1
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val item = getItem(position)
        // Recorded before the null check, so a holder reused for a placeholder drops its previous
        // message and pending jobs for that message no longer apply their results.
        viewHolder.boundItem = item
        if (item == null) return
        val itemType = getItemViewType(position)

        // show chat bubble only if it contains text
        view.findViewById<LinearLayout>(R.id.itemMessageBubble)?.visibility =
            if (item.message.isNotEmpty()) VISIBLE else GONE
        view.findViewById<TextView?>(R.id.itemMessage)?.text = item.message

        val ivThumbnail = view.findViewById<ImageView>(R.id.itemMessageThumbnail)
        val mediaType = item.contentType

        // The thumbnail view is shown for any non-empty content type, including types with no
        // placeholder icon, which get a cleared drawable below.
        ivThumbnail?.visibility = if (mediaType.isNullOrEmpty()) GONE else VISIBLE
        // A recycled holder may still carry the click listener from a previously loaded thumbnail.
        ivThumbnail?.setOnClickListener(null)

        val ivPlaybackOverlay = view.findViewById<ImageView>(R.id.itemMessagePlaybackOverlay)
        // Hidden until a non-image thumbnail has loaded for this same message.
        ivPlaybackOverlay?.visibility = GONE

        mediaType?.let {
            // The same key is used to fetch the media and is passed on to MessageMediaFragment
            // when the thumbnail is tapped.
            val fileKey = MediaHelper.getFileKey(item)

            // Only images and MP4 get a placeholder icon. Other types clear the thumbnail view.
            val thumbnailRes = when {
                isImage(mediaType) -> R.drawable.ic_iconimagethumbnail
                mediaType == FileType.MP4.contentType -> R.drawable.ic_iconvideothumbnail
                else -> null
            }

            // show thumbnail placeholder
            thumbnailRes?.let {
                ivThumbnail?.apply {
                    // Restores wrap_content because a previous bind of this holder may have set
                    // the 0 by 0 size used for a loaded thumbnail; reassigning the params makes
                    // the view request a new layout.
                    layoutParams = layoutParams.also {
                        it.width = ViewGroup.LayoutParams.WRAP_CONTENT
                        it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    setImageResource(thumbnailRes)
                    clipToOutline = true
                }
            }
            if (thumbnailRes == null) ivThumbnail?.setImageDrawable(null)


            AppHelper.ifNotNull(item.url, mediaType.toFileTypeByContent()) { url, fileType ->
                lifecycleScope.launchWhenStarted {
                    // On Dispatchers.Default, a successful image result is rotated and
                    // center-cropped to 200 by THUMBNAIL_HEIGHT (320) pixels, and any other
                    // successful result goes through createVideoThumbnail with 200. A non-success
                    // result maps to null. singleOrNull then yields the only emission, or null if
                    // the flow emits none or more than one.
                    val thumbnail = MediaHelper.getMediaUri(url, fileType, fileKey).map {
                        if (it is Resource.Success && fileType.isImage()) {

                            ImageHelper
                                .rotate(it.data)
                                ?.let { bitmap ->
                                    ThumbnailUtils.extractThumbnail(
                                        bitmap,
                                        200,
                                        THUMBNAIL_HEIGHT
                                    )
                                }

                        } else if (it is Resource.Success) {
                            ImageHelper.createVideoThumbnail(
                                File(it.data),
                                200
                            )
                        } else {
                            null
                        }

                    }.flowOn(Dispatchers.Default)
                        .singleOrNull()

                    // Identity rather than equality is checked, so a holder rebound to another
                    // message or to a placeholder keeps its placeholder instead of showing this
                    // result.
                    thumbnail?.takeIf { viewHolder.boundItem === item }?.let {
                        ivThumbnail?.apply {
                            layoutParams = layoutParams.also {
                                it.width = 0
                                it.height = 0
                            }
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            setImageBitmap(thumbnail)

                            // findFragment walks up from the clicked view and requires the list to
                            // sit inside a TabMessagesFragment. commitNow adds the media fragment
                            // synchronously, with no container and no tag, and passes the url,
                            // type and key in the bundle.
                            setOnDebounceClickListener {
                                val bundle = Bundle()
                                bundle.putString("mediaUrl", item.url)
                                bundle.putString("mediaType", mediaType)
                                bundle.putString("fileKey", fileKey)

                                it.findFragment<TabMessagesFragment>()
                                    .parentFragmentManager
                                    .commitNow { add(MessageMediaFragment::class.java, bundle, null) }
                            }
                        }

                        ivPlaybackOverlay?.apply {
                            // The overlay appears only for non-image media, at 70% opacity over
                            // the thumbnail.
                            visibility = if (fileType.isImage()) GONE else VISIBLE
                            alpha = 0.7f
                        }
                    }
                }
            }
        }

        // Patient rows show only the time; clinician rows show "name, time", for example "Jane
        // Doe, " followed by the formatted date.
        if (itemType == 0) {
            view.findViewById<TextView?>(R.id.itemMessageTime)?.text =
                DateHelper.getDateTime(item.createdDate)
        } else {
            val clinicianName = LanguageUtil.formatName(item.fromFirstName, item.fromLastName)
            view.findViewById<TextView?>(R.id.itemMessageTime)?.text =
                "$clinicianName, ${DateHelper.getDateTime(item.createdDate)}"

            // Resets to the default drawable so a recycled row does not show the previous sender's
            // avatar while this one loads.
            view.findViewById<ShapeableImageView>(R.id.itemMessageAvatar)
                ?.setImageDrawable(viewHolder.defaultAvatar)
            if (item.fromHasAvatar) {
                lifecycleScope.launchWhenStarted {
                    // The decoded avatar is cached on the message object, so a later rebind of the
                    // same message skips the request; the cache is filled even if the holder has
                    // since been rebound.
                    if (item.avatarBitmap == null)
                        item.avatarBitmap = decodeBitmap(AvatarApi.getAvatar(item.fromId)).singleOrNull()

                    if (viewHolder.boundItem === item)
                        view.findViewById<ShapeableImageView>(R.id.itemMessageAvatar)
                            ?.setImageBitmap(item.avatarBitmap)
                }
            }
        }
    }

}
