/*
 * Pages a message thread for the paging library through MessageApi's callback calls. Each position
 * range maps to a server page of equal size, and an API error produces an empty result rather than
 * a failure.
 */
package com.calvirio.messages

import androidx.paging.PositionalDataSource
import com.calvirio.network.message.Message
import com.calvirio.network.message.MessageApi

class MessageDataSource : PositionalDataSource<Message>() {


    /**
     * Requests page 0 with pageSize messages and reports starting position 0 with no total count.
     */
    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<Message>) {
        MessageApi.getThreadCallback(
                page = 0,
                maxMessages = params.pageSize,
                successHandler = { messageThread -> callback.onResult(messageThread.messages, 0) },
                errorHandler = { callback.onResult(listOf(), 0) })

    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<Message>) {

        //Sanity check
        if (params.startPosition % params.loadSize != 0) {
            // A range that does not start on a page boundary has no page number, so it gets no
            // items.
            callback.onResult(listOf())
            return
        }

        // For example, startPosition 40 with loadSize 20 requests page 2.
        MessageApi.getThreadCallback(page = params.startPosition / params.loadSize,
                maxMessages = params.loadSize,
                successHandler = { messageThread -> callback.onResult(messageThread.messages) },
                errorHandler = { callback.onResult(listOf()) })
    }
}
