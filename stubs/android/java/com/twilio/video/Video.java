// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import android.content.Context;

public final class Video {
    private Video() {}

    /** Returns a room that reports connected to the listener on the main looper. */
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(listener);
        room.connect();
        return room;
    }
}
