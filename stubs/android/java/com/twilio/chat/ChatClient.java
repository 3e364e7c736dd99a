// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;

public class ChatClient {
    private final String identity;
    private final Channels channels = new Channels(this);
    private final List<Channel> opened = new ArrayList<>();

    private ChatClient(String identity) {
        this.identity = identity;
    }

    /**
     * The identity is the identity claim of the token (a JWT); a token without one is itself the
     * identity.
     */
    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
        ChatClient client = new ChatClient(identityOf(token));
        ChannelData.MAIN.post(() -> listener.onSuccess(client));
    }

    private static String identityOf(String token) {
        try {
            String[] parts = token.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.getString("identity");
        } catch (Exception notAJwt) {
            return token;
        }
    }

    /** The client is synchronized at once; the listener hears COMPLETED on the main looper. */
    public void addListener(ChatClientListener listener) {
        ChannelData.MAIN.post(() -> listener.onClientSynchronization(SynchronizationStatus.COMPLETED));
    }

    public String getMyIdentity() { return identity; }

    public Channels getChannels() { return channels; }

    /** Stops delivery to the channel listeners this client added. */
    public void shutdown() {
        synchronized (opened) {
            for (Channel channel : opened) channel.removeOwnListeners();
            opened.clear();
        }
    }

    Channel channelFor(ChannelData data) {
        Channel channel = new Channel(this, data);
        synchronized (opened) {
            opened.add(channel);
        }
        return channel;
    }

    public static class Properties {
        Properties() {}

        public static class Builder {
            public Properties createProperties() { return new Properties(); }
        }
    }

    public enum SynchronizationStatus { STARTED, COMPLETED, FAILED }

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }
}
