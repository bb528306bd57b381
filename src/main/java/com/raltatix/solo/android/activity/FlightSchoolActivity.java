/*
 * Streams a fixed set of titled videos in sequence, with a skip control and a loading indicator.
 * onCreate checks connectivity, binds the views and starts playback at index zero. playNextVideo
 * loads the entry at currVideo and installs fresh player listeners. Both the completion listener
 * and the skip button go through nextVideo, which either advances the index or closes the screen
 * after the last entry.
 */
package com.raltatix.solo.android.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.widget.AspectRatioVideoView;
import com.raltatix.solo.android.widget.NiceProgressView;

/**
 * Plays the introduction videos one after another.
 */
public class FlightSchoolActivity extends BaseActivity {

    /**
     * Table of titles to stream addresses. Playback walks it by index with keyAt, so the play
     * order is the map's internal index order. SimpleArrayMap keeps that order sorted by key hash,
     * not by the order of the put calls.
     */
    private static final SimpleArrayMap<String, String> videos = new SimpleArrayMap<>();

    static {
        videos.put("Flying Safely", "https://player.vimeo.com/external/139657630.m3u8?p=high,standard,mobile&s=dba8f4ac63218300d63cca683d82f3c1");
        videos.put("First Solo Flight", "https://player.vimeo.com/external/129589305.m3u8?p=high,standard,mobile&s=114807c07f2685227c86f1107e1aaded");

    }

    private AspectRatioVideoView videoView;
    private NiceProgressView progressView;
    private TextView titleView;

    /**
     * Index into videos of the entry now playing. It stays between zero and size minus one because
     * nextVideo finishes the screen instead of stepping past the last entry.
     */
    private int currVideo = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a network the streamed entries cannot load, so the screen closes before any
        // layout is set.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            finish();
        }
        else {

            setContentView(R.layout.activity_introduction_videos);

            Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar_centered_title);
            setSupportActionBar(toolbar);

            titleView = (TextView) findViewById(R.id.toolbar_title);
            TextView skip = (TextView) findViewById(R.id.skip);

            // The toolbar's own title is hidden so the video name can be shown in titleView.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextVideo();
                }
            });

            progressView = (NiceProgressView) findViewById(R.id.video_loading_progress);
            videoView = (AspectRatioVideoView) findViewById(R.id.video);

            playNextVideo();
        }
    }

    /**
     * Runs once per entry and replaces all three listeners each time. The loading indicator stays
     * visible from here until the player reports it is prepared.
     */
    private void playNextVideo() {
        final String title = videos.keyAt(currVideo);
        titleView.setText(title);
        final String vidAddress = videos.get(title);

        progressView.setVisibility(View.VISIBLE);
        Uri vidUri = Uri.parse(vidAddress);
        videoView.setVideoURI(vidUri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The media controller is only created and anchored once the player reports a
                // video size, so it is attached after real dimensions are known.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        MediaController ctlr = new MediaController(FlightSchoolActivity.this);
                        videoView.setMediaController(ctlr);
                        ctlr.setAnchorView(videoView);
                    }
                });
                progressView.setVisibility(View.GONE);
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering pauses during a stream toggle the loading indicator. Returning true
                // marks every info event as handled, including ones not switched on.
                switch(what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        progressView.setVisibility(View.VISIBLE);
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progressView.setVisibility(View.GONE);
                        break;
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                nextVideo();
            }
        });

        videoView.requestFocus();
        videoView.start();
    }

    private void nextVideo() {
        // With two entries, index 0 moves to 1 and plays the second. At index 1 the test 1 == 2 -
        // 1 holds and the screen finishes. Skip and natural completion share this path.
        if (currVideo == videos.size() - 1)
            finish();
        else {
            currVideo++;
            playNextVideo();
        }
    }
}
