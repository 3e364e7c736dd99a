package com.calvirio.videovisit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.calvirio.ZimmerApplication
import com.calvirio.network.videovisit.VideoVisit
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatClientListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Member
import com.twilio.chat.Message
import com.twilio.chat.StatusListener
import com.twilio.chat.User

/**
 * Holds one chat client and one channel for a visit, and registers itself as listener on both.
 */
class VideoVisitChatViewModel: ViewModel(), ChatClientListener, ChannelListener {

    internal var chatClient: ChatClient? = null
    private var channel: Channel? = null
    private var videoVisit: VideoVisit? = null

    val chatReady = MutableLiveData<Boolean>()
    val chatButtonState = MutableLiveData<ChatButtonState?>(null)

    var messages: LiveData<PagedList<Message>>? = null
    private var dataSourceFactory: MessageDataSourceFactory? = null

    fun initialize(token: String, videoVisit: VideoVisit) {
        // Once a client exists, further calls are ignored and keep the first token and visit.
        if (chatClient != null) {
            return
        }

        this.videoVisit = videoVisit
        // Stays Loading until prepChannel switches the button to Ready.
        chatButtonState.value = ChatButtonState.Loading

        val props = ChatClient.Properties.Builder().createProperties()
        ChatClient.create(ZimmerApplication.app, token, props, object: CallbackListener<ChatClient>() {
            override fun onSuccess(client: ChatClient?) {
                chatClient = client
                // Registering here is what later delivers onClientSynchronization, which starts
                // the channel setup.
                client?.addListener(this@VideoVisitChatViewModel)
            }
        })
    }

    fun getMessageInformation(message: Message): MessageViewInfo {
        // Drops the first 12 characters of the author identity and reads the rest as a clinician
        // id. A non-numeric rest gives null, so the author name becomes "". Identities shorter
        // than 12 characters make substring throw.
        val clinicianId = message.author.substring(12).toIntOrNull()
        val author =
            videoVisit?.clinicians?.firstOrNull { it.id == clinicianId }?.name
        return MessageViewInfo(
            senderName = author ?: "",
            isUser = message.author == chatClient?.myIdentity,
            content = message.messageBody,
            createdAt = message.dateCreatedAsDate
        )
    }

    fun sendMessage(messageText: String?) {
        // Null text is dropped, and nothing is sent before a channel is prepared.
        if (messageText == null) return
        val messages = channel?.messages ?: return
        messages.sendMessage(
            Message.options().withBody(messageText),
            object: CallbackListener<Message>() {
                override fun onSuccess(message: Message?) {

                }
            }
        )
    }

    override fun onClientSynchronization(status: ChatClient.SynchronizationStatus?) {
        // Channel setup waits for a completed sync; every other status is ignored.
        if (status != ChatClient.SynchronizationStatus.COMPLETED) {
            return
        }
        createOrFindChannel { channel ->
            val members = channel.members
            // A non-member joins first and is prepared only after the join succeeds. The return
            // stops a second prepChannel.
            var member = members?.getMember(chatClient?.myIdentity) ?: run {
                channel.join(object : StatusListener() {
                    override fun onSuccess() {
                        prepChannel(channel)
                    }
                })
                return@createOrFindChannel
            }
            prepChannel(channel)
        }
    }

    private fun createOrFindChannel(onChannelFound: (Channel) -> Unit) {
        // The unique name comes from the visit id, e.g. visit 42 gives "VideoVisit_42".
        val name = "VideoVisit_" + (videoVisit?.visitId?.toString() ?: "")
        chatClient?.channels?.getChannel(name, object: CallbackListener<Channel>() {
            override fun onSuccess(channel: Channel?) {
                if (channel != null) {
                    onChannelFound(channel)
                }
                // A null channel from a successful lookup is handled like a failed lookup.
                if (channel == null) {
                    onError(null)
                }
            }

            // Any lookup failure leads to creating the channel under the same unique name.
            override fun onError(errorInfo: ErrorInfo?) {
                super.onError(errorInfo)
                chatClient?.channels
                    ?.channelBuilder()
                    ?.withUniqueName(name)
                    ?.build(object: CallbackListener<Channel>() {
                        override fun onSuccess(channel: Channel?) {
                            if (channel != null) {
                                onChannelFound(channel)
                            }
                        }
                    })
            }
        })
    }

    internal fun prepChannel(channel: Channel) {
        this.channel = channel

        channel.addListener(this)

        // Loads 25 messages per page, without placeholders.
        val config = PagedList.Config.Builder()
            .setPageSize(25)
            .setEnablePlaceholders(false)
            .build()
        dataSourceFactory = MessageDataSourceFactory(channel)
        messages = LivePagedListBuilder(dataSourceFactory!!, config).build()

        chatReady.postValue(true)
        chatButtonState.value =
            ChatButtonState.Ready
    }

    override fun onCleared() {
        // The client is shut down and cleared only inside the destroy callback.
        channel?.destroy(object: StatusListener() {
            override fun onSuccess() {
                chatClient?.shutdown()
                chatClient = null
            }
        })

        messages = null
        videoVisit = null
        chatButtonState.value = null
    }

    /**
     * Clears any unread count by going back to Ready.
     */
    fun resetUnreadCount() {
        chatButtonState.value =
            ChatButtonState.Ready
    }

    //region Chat Client Listener

    override fun onChannelAdded(channel: Channel?) {

    }

    override fun onMemberUpdated(member: Member?, updateReason: Member.UpdateReason?) {

    }

    override fun onChannelUpdated(
        channel: Channel?,
        updateReason: Channel.UpdateReason?
    ) {

    }

    override fun onInvitedToChannelNotification(channelSid: String?) {

    }

    override fun onTokenExpired() {

    }

    override fun onAddedToChannelNotification(channelSid: String?) {

    }

    override fun onRemovedFromChannelNotification(channelSid: String?) {

    }

    override fun onMemberAdded(member: Member?) {

    }

    override fun onMessageUpdated(
        message: Message?,
        updateReason: Message.UpdateReason?
    ) {

    }

    override fun onTokenAboutToExpire() {

    }

    override fun onMemberDeleted(member: Member?) {

    }

    override fun onNewMessageNotification(
        channelSid: String?,
        messageSid: String?,
        messageIndex: Long
    ) {

    }

    override fun onUserSubscribed(user: User?) {

    }

    override fun onUserUnsubscribed(user: User?) {

    }

    override fun onChannelDeleted(channel: Channel?) {

    }

    override fun onUserUpdated(user: User?, updateReason: User.UpdateReason?) {

    }

    override fun onError(errorInfo: ErrorInfo?) {

    }

    override fun onNotificationSubscribed() {

    }

    override fun onConnectionStateChange(connectionState: ChatClient.ConnectionState?) {

    }

    override fun onNotificationFailed(errorInfo: ErrorInfo?) {

    }

    override fun onChannelJoined(channel: Channel?) {

    }

    //endregion

    //region Channel Listener

    override fun onSynchronizationChanged(channel: Channel?) {

    }

    override fun onTypingStarted(channel: Channel?, member: Member?) {

    }

    override fun onChannelInvited(channel: Channel?) {

    }

    override fun onTypingEnded(channel: Channel?, member: Member?) {

    }

    override fun onChannelSynchronizationChange(channel: Channel?) {

    }

    /**
     * Invalidating the current data source makes the paged list load again.
     */
    private fun invalidate() = dataSourceFactory?.messageDataSource?.value?.invalidate()

    override fun onMessageAdded(message: Message?) {
        if (message != null) {
            // Counts up from 0 if the state is not already Unread, e.g. Unread(2) becomes
            // Unread(3) with the new body.
            var count = ((chatButtonState.value as? ChatButtonState.Unread)?.count ?: 0) + 1
            chatButtonState.value =
                ChatButtonState.Unread(count, message.messageBody)
        }

        // Runs even for a null message, so the list still reloads.
        invalidate()
    }

    override fun onMessageDeleted(message: Message?) {
        invalidate()
    }

    //endregion
}
