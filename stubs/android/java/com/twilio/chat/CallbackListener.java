// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {}
}
