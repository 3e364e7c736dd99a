/*
 * Display data for one chat message: the sender, whether the user sent it, its text and its
 * creation time.
 */
package com.calvirio.videovisit

import java.util.Date

data class MessageViewInfo(val senderName: String, val isUser: Boolean, val content: String, val createdAt: Date)
