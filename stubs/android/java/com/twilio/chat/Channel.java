// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

/** One client's view of a shared channel. */
public class Channel {
    final ChannelData data;
    final List<ChannelListener> ownListeners = new ArrayList<>();
    private final ChatClient client;
    private final Messages messages;

    Channel(ChatClient client, ChannelData data) {
        this.client = client;
        this.data = data;
        this.messages = new Messages(client, data);
    }

    public Members getMembers() { return new Members(data); }

    public Messages getMessages() { return messages; }

    public void join(StatusListener listener) {
        synchronized (data) {
            data.members.add(client.getMyIdentity());
        }
        ChannelData.MAIN.post(listener::onSuccess);
    }

    /** Every listener of the channel, in any client, gets its new messages. */
    public void addListener(ChannelListener listener) {
        synchronized (data) {
            data.listeners.add(listener);
        }
        ownListeners.add(listener);
    }

    public void destroy(StatusListener listener) {
        ChannelData.remove(data);
        synchronized (data) {
            data.listeners.clear();
        }
        ChannelData.MAIN.post(listener::onSuccess);
    }

    void removeOwnListeners() {
        synchronized (data) {
            data.listeners.removeAll(ownListeners);
        }
    }

    public enum UpdateReason { ATTRIBUTES }
}
