// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project: the in-memory registry of channels, shared by every client in this
// process, keyed by unique name.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChannelData {
    static final Map<String, ChannelData> CHANNELS = new HashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    final String uniqueName;
    final List<Message> messages = new ArrayList<>();
    final Set<String> members = new HashSet<>();
    final List<ChannelListener> listeners = new ArrayList<>();

    private ChannelData(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    static ChannelData find(String uniqueName) {
        synchronized (CHANNELS) {
            return CHANNELS.get(uniqueName);
        }
    }

    static ChannelData findOrCreate(String uniqueName) {
        synchronized (CHANNELS) {
            return CHANNELS.computeIfAbsent(uniqueName, ChannelData::new);
        }
    }

    static void remove(ChannelData data) {
        synchronized (CHANNELS) {
            CHANNELS.remove(data.uniqueName, data);
        }
    }
}
