// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package tvi.webrtc;

/** Something video frames can be drawn to; the stand-in draws no frames. */
public interface VideoSink {
}
