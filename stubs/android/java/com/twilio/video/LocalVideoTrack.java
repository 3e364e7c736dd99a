// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    private boolean released;

    private LocalVideoTrack(boolean enabled) {
        super(enabled);
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer) {
        return new LocalVideoTrack(enabled);
    }

    public void enable(boolean enabled) {
        if (!released) this.enabled = enabled;
    }

    public void release() {
        released = true;
        enabled = false;
    }
}
