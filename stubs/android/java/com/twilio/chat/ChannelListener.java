// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

public interface ChannelListener {
    void onMessageAdded(Message message);
    void onMessageUpdated(Message message, Message.UpdateReason updateReason);
    void onMessageDeleted(Message message);
    void onMemberAdded(Member member);
    void onMemberUpdated(Member member, Member.UpdateReason updateReason);
    void onMemberDeleted(Member member);
    void onTypingStarted(Channel channel, Member member);
    void onTypingEnded(Channel channel, Member member);
    void onSynchronizationChanged(Channel channel);
}
