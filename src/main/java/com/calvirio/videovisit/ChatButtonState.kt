/*
 * States of the chat button: loading, unread with a count and preview text, or ready.
 */
package com.calvirio.videovisit

sealed class ChatButtonState {
    object Loading : ChatButtonState()

    data class Unread(val count: Int, val preview: String) : ChatButtonState()

    object Ready : ChatButtonState()
}
