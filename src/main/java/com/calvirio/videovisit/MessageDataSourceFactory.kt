/*
 * Builds a new MessageDataSource for the channel on each create call and posts it to
 * messageDataSource, so observers can reach the latest source.
 */
package com.calvirio.videovisit

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.twilio.chat.Channel
import com.twilio.chat.Message

class MessageDataSourceFactory(private val channel: Channel) : DataSource.Factory<Int, Message>() {
    val messageDataSource = MutableLiveData<MessageDataSource>()

    override fun create(): DataSource<Int, Message> {
        val dataSource = MessageDataSource(channel)
        messageDataSource.postValue(dataSource)
        return dataSource
    }
}
