// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/**
 * Publishing always succeeds here and no failure or network-quality callback is ever called,
 * unlike the Twilio SDK; video goes only to rooms of this process, and audio goes to no one.
 */
public class LocalParticipant {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<LocalVideoTrackPublication> videoTracks = new ArrayList<>();
    private final List<LocalAudioTrack> audioTracks = new ArrayList<>();
    private final Room room;
    private Listener listener;

    LocalParticipant(Room room) {
        this.room = room;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public List<LocalVideoTrackPublication> getLocalVideoTracks() { return new ArrayList<>(videoTracks); }

    /**
     * Publishing succeeds and is reported to the listener on the main looper; the others in the
     * room subscribe to a published video track.
     */
    public boolean publishTrack(LocalVideoTrack track) {
        LocalVideoTrackPublication publication = new LocalVideoTrackPublication(track);
        main.post(() -> {
            videoTracks.add(publication);
            if (listener != null) listener.onVideoTrackPublished(this, publication);
            for (Room other : room.others()) {
                RemoteParticipant me = other.participant(room.identity);
                if (me != null) me.subscribe(track);
            }
        });
        return true;
    }

    void publishTracksTo(RemoteParticipant participant) {
        for (LocalVideoTrackPublication p : videoTracks) participant.subscribe(p.getLocalVideoTrack());
    }

    public boolean publishTrack(LocalAudioTrack track) {
        audioTracks.add(track);
        LocalAudioTrackPublication publication = new LocalAudioTrackPublication();
        main.post(() -> { if (listener != null) listener.onAudioTrackPublished(this, publication); });
        return true;
    }

    public boolean unpublishTrack(LocalVideoTrack track) {
        // Unpublishing tells no other participant, unlike the SDK, where the others hear that the
        // track was unpublished.
        return videoTracks.removeIf(p -> p.getLocalVideoTrack() == track);
    }

    public boolean unpublishTrack(LocalAudioTrack track) {
        return audioTracks.remove(track);
    }

    public interface Listener {
        void onAudioTrackPublished(LocalParticipant localParticipant, LocalAudioTrackPublication publication);
        void onAudioTrackPublicationFailed(LocalParticipant localParticipant, LocalAudioTrack track, TwilioException e);
        void onVideoTrackPublished(LocalParticipant localParticipant, LocalVideoTrackPublication publication);
        void onVideoTrackPublicationFailed(LocalParticipant localParticipant, LocalVideoTrack track, TwilioException e);
        void onDataTrackPublished(LocalParticipant localParticipant, LocalDataTrackPublication publication);
        void onDataTrackPublicationFailed(LocalParticipant localParticipant, LocalDataTrack track, TwilioException e);

        default void onNetworkQualityLevelChanged(LocalParticipant localParticipant, NetworkQualityLevel level) {}
    }
}
