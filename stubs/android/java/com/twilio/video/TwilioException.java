// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

@SuppressWarnings("serial")
public class TwilioException extends Exception {
    public TwilioException(String message) {
        super(message);
    }
}
