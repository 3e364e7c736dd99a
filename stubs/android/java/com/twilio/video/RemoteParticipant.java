// Stand-in for the Twilio Video SDK, which can't be had here (it needs a device and a cloud
// service). Written for this project; holds only what the app calls.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

/** Another client connected to the same room in this process (see Room). */
public class RemoteParticipant {
    /**
     * A remote participant here only gains video tracks and never loses them, and only
     * onVideoTrackSubscribed is ever called; the Twilio SDK also sends published, unsubscribed,
     * enabled and disabled callbacks.
     */
    private final String identity;
    private final List<RemoteVideoTrackPublication> videoTracks = new ArrayList<>();
    private Listener listener;

    RemoteParticipant(String identity) {
        this.identity = identity;
    }

    public String getIdentity() { return identity; }

    /**
     * Fixed at the best level here; the SDK reports the measured level.
     */
    public NetworkQualityLevel getNetworkQualityLevel() { return NetworkQualityLevel.NETWORK_QUALITY_LEVEL_FIVE; }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() { return new ArrayList<>(videoTracks); }

    public void setListener(Listener listener) { this.listener = listener; }

    /** Subscribes to a video track the participant published, as its state is now. */
    void subscribe(LocalVideoTrack published) {
        // The enabled state is copied once, so later enable calls on the local track never reach
        // this one, unlike the SDK.
        RemoteVideoTrackPublication publication = new RemoteVideoTrackPublication(new RemoteVideoTrack(published.isEnabled()));
        videoTracks.add(publication);
        if (listener != null) listener.onVideoTrackSubscribed(this, publication, publication.getVideoTrack());
    }

    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant p, RemoteAudioTrackPublication publication);
        void onAudioTrackUnpublished(RemoteParticipant p, RemoteAudioTrackPublication publication);
        void onAudioTrackSubscribed(RemoteParticipant p, RemoteAudioTrackPublication publication, RemoteAudioTrack track);
        void onAudioTrackSubscriptionFailed(RemoteParticipant p, RemoteAudioTrackPublication publication, TwilioException e);
        void onAudioTrackUnsubscribed(RemoteParticipant p, RemoteAudioTrackPublication publication, RemoteAudioTrack track);
        void onVideoTrackPublished(RemoteParticipant p, RemoteVideoTrackPublication publication);
        void onVideoTrackUnpublished(RemoteParticipant p, RemoteVideoTrackPublication publication);
        void onVideoTrackSubscribed(RemoteParticipant p, RemoteVideoTrackPublication publication, RemoteVideoTrack track);
        void onVideoTrackSubscriptionFailed(RemoteParticipant p, RemoteVideoTrackPublication publication, TwilioException e);
        void onVideoTrackUnsubscribed(RemoteParticipant p, RemoteVideoTrackPublication publication, RemoteVideoTrack track);
        void onDataTrackPublished(RemoteParticipant p, RemoteDataTrackPublication publication);
        void onDataTrackUnpublished(RemoteParticipant p, RemoteDataTrackPublication publication);
        void onDataTrackSubscribed(RemoteParticipant p, RemoteDataTrackPublication publication, RemoteDataTrack track);
        void onDataTrackSubscriptionFailed(RemoteParticipant p, RemoteDataTrackPublication publication, TwilioException e);
        void onDataTrackUnsubscribed(RemoteParticipant p, RemoteDataTrackPublication publication, RemoteDataTrack track);
        void onAudioTrackEnabled(RemoteParticipant p, RemoteAudioTrackPublication publication);
        void onAudioTrackDisabled(RemoteParticipant p, RemoteAudioTrackPublication publication);
        void onVideoTrackEnabled(RemoteParticipant p, RemoteVideoTrackPublication publication);
        void onVideoTrackDisabled(RemoteParticipant p, RemoteVideoTrackPublication publication);

        default void onAudioTrackPublishPriorityChanged(RemoteParticipant p, RemoteAudioTrackPublication publication, TrackPriority priority) {}

        default void onVideoTrackPublishPriorityChanged(RemoteParticipant p, RemoteVideoTrackPublication publication, TrackPriority priority) {}

        default void onDataTrackPublishPriorityChanged(RemoteParticipant p, RemoteDataTrackPublication publication, TrackPriority priority) {}

        default void onNetworkQualityLevelChanged(RemoteParticipant p, NetworkQualityLevel level) {}
    }
}
