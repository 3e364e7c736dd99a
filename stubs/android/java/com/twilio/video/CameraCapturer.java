// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer {
    private String cameraId;

    public CameraCapturer(Context context, String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraId() { return cameraId; }

    public void switchCamera(String cameraId) { this.cameraId = cameraId; }
}
