// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

public class Members {
    private final ChannelData data;

    Members(ChannelData data) {
        this.data = data;
    }

    /** Null when the identity has not joined the channel. */
    public Member getMember(String identity) {
        synchronized (data) {
            return data.members.contains(identity) ? new Member(identity) : null;
        }
    }
}
