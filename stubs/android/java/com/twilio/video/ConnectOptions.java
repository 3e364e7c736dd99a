// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

public final class ConnectOptions {
    private ConnectOptions() {}

    public static final class Builder {
        public Builder(String accessToken) {}

        public Builder enableDominantSpeaker(boolean enable) { return this; }

        public Builder enableNetworkQuality(boolean enable) { return this; }

        public ConnectOptions build() { return new ConnectOptions(); }
    }
}
