// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    /** Fails with an ErrorInfo when no channel has this unique name. */
    public void getChannel(String uniqueName, CallbackListener<Channel> listener) {
        ChannelData data = ChannelData.find(uniqueName);
        ChannelData.MAIN.post(() -> {
            if (data == null) listener.onError(new ErrorInfo("Channel not found: " + uniqueName));
            else listener.onSuccess(client.channelFor(data));
        });
    }

    public ChannelBuilder channelBuilder() { return new ChannelBuilder(); }

    public class ChannelBuilder {
        private String uniqueName;

        ChannelBuilder() {}

        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        /** Creates the channel, or gives the existing one of that unique name. */
        public void build(CallbackListener<Channel> listener) {
            ChannelData data = ChannelData.findOrCreate(uniqueName);
            ChannelData.MAIN.post(() -> listener.onSuccess(client.channelFor(data)));
        }
    }
}
