/*
 * Pages chat messages from a Twilio channel into an androidx paging list, keyed by each message's
 * index. loadInitial fetches from the requested key, or from 0 when none is given. loadAfter and
 * loadBefore step one index past the current key in each direction, using the key that getKey
 * supplies. Each fetch locks on the channel's messages object, and the callback gets an empty list
 * when the listener receives null.
 */
package com.calvirio.videovisit

import androidx.paging.ItemKeyedDataSource
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.Message

class MessageDataSource(private val channel: Channel) : ItemKeyedDataSource<Int, Message>() {
    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Message>
    ) {
        synchronized(channel.messages) {
            channel.messages?.getMessagesAfter(
                params.requestedInitialKey?.toLong() ?: 0,
                params.requestedLoadSize,
                object : CallbackListener<List<Message>>() {
                    override fun onSuccess(message: List<Message>?) {
                        callback.onResult(message ?: emptyList())
                    }
                })
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Message>) {
        // When the key is 0, this returns without requesting or delivering a later page.
        if (params.key != null && params.key == 0) {
            return
        }

        synchronized(channel.messages) {
            channel.messages?.getMessagesAfter(
                params.key + 1L,
                params.requestedLoadSize,
                object : CallbackListener<List<Message>>() {
                    override fun onSuccess(message: List<Message>?) {
                        callback.onResult(message ?: emptyList())
                    }
                })
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Message>) {
        // Keys at or below 0 have no earlier messages, so no earlier page is requested.
        if (params.key <= 0) {
            return
        }

        synchronized(channel.messages) {
            channel.messages?.getMessagesBefore(
                params.key - 1L,
                params.requestedLoadSize,
                object : CallbackListener<List<Message>>() {
                    override fun onSuccess(message: List<Message>?) {
                        callback.onResult(message ?: emptyList())
                    }
                })
        }
    }

    /**
     * The long message index is narrowed to Int. loadAfter adds one to this key and loadBefore
     * subtracts one.
     */
    override fun getKey(item: Message): Int {
        return item.messageIndex.toInt()
    }
}
