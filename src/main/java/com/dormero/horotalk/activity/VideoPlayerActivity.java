/*
 * Plays the video at the path extra in a VideoView, with standard playback controls anchored to
 * it.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dormero.horotalk.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Plays the video whose address comes in the "path" extra (a daily horoscope item).
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String path = getIntent().getStringExtra("path");
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // With no path the controller is attached but nothing is loaded, so playback never starts.
        if (path != null) {
            videoView.setVideoURI(Uri.parse(path));
            videoView.start();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its font settings apply to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
