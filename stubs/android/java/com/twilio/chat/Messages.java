// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

/** A channel's messages, indexed from 0 in the order they were sent. */
public class Messages {
    private final ChatClient client;
    private final ChannelData data;

    Messages(ChatClient client, ChannelData data) {
        this.client = client;
        this.data = data;
    }

    /** Stores the message and delivers it to every listener of the channel. */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        Message message;
        List<ChannelListener> listeners;
        synchronized (data) {
            message = new Message(data.messages.size(), client.getMyIdentity(), options.body);
            data.messages.add(message);
            listeners = new ArrayList<>(data.listeners);
        }
        ChannelData.MAIN.post(() -> {
            listener.onSuccess(message);
            for (ChannelListener l : listeners) l.onMessageAdded(message);
        });
    }

    /** Up to count messages from index on, oldest first. */
    public void getMessagesAfter(long index, int count, CallbackListener<List<Message>> listener) {
        List<Message> page = new ArrayList<>();
        synchronized (data) {
            for (Message m : data.messages) {
                if (m.getMessageIndex() >= index && page.size() < count) page.add(m);
            }
        }
        ChannelData.MAIN.post(() -> listener.onSuccess(page));
    }

    /** Up to count messages up to and including index, oldest first. */
    public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
        List<Message> page = new ArrayList<>();
        synchronized (data) {
            for (Message m : data.messages) {
                if (m.getMessageIndex() <= index) page.add(m);
            }
        }
        List<Message> last = new ArrayList<>(page.subList(Math.max(0, page.size() - count), page.size()));
        ChannelData.MAIN.post(() -> listener.onSuccess(last));
    }
}
