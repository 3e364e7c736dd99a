/*
 * Builds a new MessageDataSource for each paging request and posts it to LiveData, so observers
 * can reach the current source.
 */
package com.calvirio.messages

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.calvirio.network.message.Message

class MessageDataSourceFactory : DataSource.Factory<Int, Message>() {
    val dataSourceLiveData = MutableLiveData<MessageDataSource>()

    override fun create(): DataSource<Int, Message> = MessageDataSource()
            .also { dataSourceLiveData.postValue(it) }
}
