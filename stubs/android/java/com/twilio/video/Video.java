// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import android.content.Context;

public final class Video {
    private Video() {}

    /**
     * Returns a room that reports connected to the listener on the main looper. Rooms are named by
     * the token's room claim: clients in this process that connect to the same room see each other.
     */
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(options.identity, options.roomName, listener);
        room.connect();
        return room;
    }
}
