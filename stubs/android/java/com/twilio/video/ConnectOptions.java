// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;

public final class ConnectOptions {
    final String identity;
    final String roomName;

    private ConnectOptions(String token) {
        identity = claim(token, "identity");
        roomName = claim(token, "room");
    }

    /** A claim of the access token (a JWT); a token that is not one is itself every claim. */
    private static String claim(String token, String name) {
        try {
            String[] parts = token.split("\\.");
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getString(name);
        } catch (Exception notAJwt) {
            return token;
        }
    }

    public static final class Builder {
        private final String accessToken;

        public Builder(String accessToken) { this.accessToken = accessToken; }

        public Builder enableDominantSpeaker(boolean enable) { return this; }

        public Builder enableNetworkQuality(boolean enable) { return this; }

        public ConnectOptions build() { return new ConnectOptions(accessToken); }
    }
}
