// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Room {
    private final Listener listener;
    private final LocalParticipant localParticipant = new LocalParticipant();
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean disconnected;

    Room(Listener listener) {
        this.listener = listener;
    }

    void connect() {
        main.post(() -> { if (!disconnected) listener.onConnected(this); });
    }

    public LocalParticipant getLocalParticipant() { return localParticipant; }

    public List<RemoteParticipant> getRemoteParticipants() { return new ArrayList<>(remoteParticipants); }

    public RemoteParticipant getDominantSpeaker() { return null; }

    public void disconnect() {
        if (disconnected) return;
        disconnected = true;
        main.post(() -> listener.onDisconnected(this, null));
    }

    public interface Listener {
        void onConnected(Room room);
        void onConnectFailure(Room room, TwilioException twilioException);
        void onReconnecting(Room room, TwilioException twilioException);
        void onReconnected(Room room);
        void onDisconnected(Room room, TwilioException twilioException);
        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);
        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);
        void onDominantSpeakerChanged(Room room, RemoteParticipant remoteParticipant);
        void onRecordingStarted(Room room);
        void onRecordingStopped(Room room);
    }
}
