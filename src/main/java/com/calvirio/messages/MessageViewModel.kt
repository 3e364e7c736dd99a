/*
 * Exposes a paged message list built from MessageDataSourceFactory. initialize must run before
 * messageList is observed.
 */
package com.calvirio.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.calvirio.network.message.Message

class MessageViewModel: ViewModel() {

    var sourceFactory: MessageDataSourceFactory = MessageDataSourceFactory()
    var messageList: LiveData<PagedList<Message>>? = null

    fun initialize() {
        // Pages hold 20 items, and the next page is fetched once the user is within 5 items of the
        // loaded end.
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPrefetchDistance(5)
                .setInitialLoadSizeHint(20)
                .setPageSize(20).build()

        messageList = LivePagedListBuilder(sourceFactory, config).build()
    }

    /**
     * Invalidating makes paging build a fresh source from the factory; this does nothing if no
     * source exists yet.
     */
    fun refresh() {
        sourceFactory.dataSourceLiveData.value?.invalidate()
    }
}
