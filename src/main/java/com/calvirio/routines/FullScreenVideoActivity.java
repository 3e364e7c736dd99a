package com.calvirio.routines;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calvirio.R;
import com.calvirio.ZimmerActivity;

/**
 * Plays a remote URL from the stop position shared through RoutineSingleton, or a local file that
 * closes the screen when it ends.
 */
public class FullScreenVideoActivity extends ZimmerActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A local file starts from its beginning, not where another video stopped; a recreated
        // screen keeps its own saved position.
        if (savedInstanceState == null && getIntent().getStringExtra("localFilePath") != null) {
            RoutineSingleton.getInstance().setStopPosition(0);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Integer getViewResID() {
        return R.layout.activity_full_screen_video;
    }

    @Override
    protected void onInitialize() {
        videoView = (VideoView)findViewById(R.id.videoView);
        Intent intent = getIntent();

        // get the media url from intent
        String mediaUrl = intent.getStringExtra("mediaUrl");
        String localFilePath = intent.getStringExtra("localFilePath");

        //hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (mediaUrl != null) {
            Uri videoUri = Uri.parse(mediaUrl);
            videoView.setVideoURI(videoUri);
            // Resumes where an earlier playback stopped, using the position shared through
            // RoutineSingleton.
            videoView.seekTo(RoutineSingleton.getInstance().getStopPosition());
        }

        // play the local file if one was given
        if (localFilePath != null) {
            // If both extras are given, the local path replaces the remote URI set above.
            videoView.setVideoPath(localFilePath);
        }
        videoView.start();

        // close the activity after the local video playing has finished
        if (localFilePath != null) {
            videoView.setOnCompletionListener(mediaPlayer -> FullScreenVideoActivity.this.finish());
        }
        // The controller is attached only once the video size is known; each size change creates a
        // new one.
        videoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            //Set media controller
            MediaController mediaController= new MediaController(FullScreenVideoActivity.this);
            videoView.setMediaController(mediaController);
            mediaController.setAnchorView(videoView);
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.seekTo(RoutineSingleton.getInstance().getStopPosition());
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved before pausing so onResume, and other users of RoutineSingleton, continue from
        // this point.
        RoutineSingleton.getInstance().setStopPosition(videoView.getCurrentPosition());
        videoView.pause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        //also finish this activity after the backpress for this activity.
        FullScreenVideoActivity.this.finish();
    }
}
