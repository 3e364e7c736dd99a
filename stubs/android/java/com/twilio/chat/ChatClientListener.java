// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

public interface ChatClientListener {
    void onChannelJoined(Channel channel);
    void onChannelInvited(Channel channel);
    void onChannelAdded(Channel channel);
    void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason);
    void onChannelDeleted(Channel channel);
    void onChannelSynchronizationChange(Channel channel);
    void onError(ErrorInfo errorInfo);
    void onUserUpdated(User user, User.UpdateReason updateReason);
    void onUserSubscribed(User user);
    void onUserUnsubscribed(User user);
    void onClientSynchronization(ChatClient.SynchronizationStatus status);
    void onNewMessageNotification(String channelSid, String messageSid, long messageIndex);
    void onAddedToChannelNotification(String channelSid);
    void onInvitedToChannelNotification(String channelSid);
    void onRemovedFromChannelNotification(String channelSid);
    void onNotificationSubscribed();
    void onNotificationFailed(ErrorInfo errorInfo);
    void onConnectionStateChange(ChatClient.ConnectionState state);
    void onTokenExpired();
    void onTokenAboutToExpire();
}
