// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One client's connection to a named room; the rooms of this process are kept in CONNECTED. */
public class Room {
    private static final Map<String, List<Room>> CONNECTED = new HashMap<>();
    final String identity;
    private final String name;
    private final Listener listener;
    private final LocalParticipant localParticipant = new LocalParticipant(this);
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean disconnected;

    Room(String identity, String name, Listener listener) {
        this.identity = identity;
        this.name = name;
        this.listener = listener;
    }

    /** Everyone already in the room becomes a remote participant here, and hears of this one. */
    void connect() {
        main.post(() -> {
            if (disconnected) return;
            // As in the service, a second connection with the same identity ends the first.
            for (Room other : others()) if (other.identity.equals(identity)) other.disconnect();
            List<Room> others = others();
            synchronized (CONNECTED) {
                CONNECTED.computeIfAbsent(name, k -> new ArrayList<>()).add(this);
            }
            for (Room other : others) remoteParticipants.add(new RemoteParticipant(other.identity));
            listener.onConnected(this);
            for (Room other : others) other.localParticipant.publishTracksTo(participant(other.identity));
            for (Room other : others) {
                RemoteParticipant me = new RemoteParticipant(identity);
                other.remoteParticipants.add(me);
                other.listener.onParticipantConnected(other, me);
                localParticipant.publishTracksTo(me);
            }
        });
    }

    /** The other connected rooms of the same name. */
    List<Room> others() {
        synchronized (CONNECTED) {
            List<Room> others = new ArrayList<>(CONNECTED.getOrDefault(name, new ArrayList<>()));
            others.remove(this);
            return others;
        }
    }

    RemoteParticipant participant(String identity) {
        for (RemoteParticipant p : remoteParticipants) if (p.getIdentity().equals(identity)) return p;
        return null;
    }

    public LocalParticipant getLocalParticipant() { return localParticipant; }

    public List<RemoteParticipant> getRemoteParticipants() { return new ArrayList<>(remoteParticipants); }

    public RemoteParticipant getDominantSpeaker() { return null; }

    public void disconnect() {
        if (disconnected) return;
        disconnected = true;
        List<Room> others = others();
        synchronized (CONNECTED) {
            if (CONNECTED.containsKey(name)) CONNECTED.get(name).remove(this);
        }
        main.post(() -> {
            for (Room other : others) {
                RemoteParticipant me = other.participant(identity);
                if (me == null) continue;
                other.remoteParticipants.remove(me);
                other.listener.onParticipantDisconnected(other, me);
            }
            listener.onDisconnected(this, null);
        });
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
