/*
 * Gson model of one message, with the sender's id and optional names, an optional media URL and
 * content type, and an avatar bitmap that is filled in after parsing. Messages sort by their
 * createdDate strings.
 */
package com.calvirio.network.message

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

data class Message(
    @SerializedName("messageId")
    val messageId: Int,
    @SerializedName("fromId")
    val fromId: Int,
    @SerializedName("message")
    val message: String = "",
    @SerializedName("createdDate")
    val createdDate: String,
    @SerializedName("fromLastName")
    val fromLastName: String?,
    @SerializedName("fromFirstName")
    val fromFirstName: String?,
    @SerializedName("fromHasAvatar")
    val fromHasAvatar: Boolean = false,
    @SerializedName("mediaUrl")
    val url: String?,
    @SerializedName("mediaContentType")
    val contentType: String?,
    // Decoded here, never read from JSON: transient keeps Gson from reflecting over Bitmap.
    @Transient
    var avatarBitmap: Bitmap? = null
) : Comparable<Message> {

    override fun compareTo(other: Message): Int {
        // Compares characters, not parsed dates, so the order is chronological only when every
        // createdDate uses one fixed-width format.
        return createdDate.compareTo(other.createdDate)
    }
}
