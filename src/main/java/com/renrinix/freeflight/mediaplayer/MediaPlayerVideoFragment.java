/*
 * Plays the media's path in a VideoView with a MediaController and keeps the playback position
 * across pauses and recreation. onPause records the position, onSaveInstanceState stores it in the
 * bundle, onCreateView reads it back and onResume seeks to it. A page that was never paused starts
 * at 0.
 */
package com.renrinix.freeflight.mediaplayer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renrinix.freeflight.R;

/**
 * Player page playing a local video, with the system playback controls.
 */
public class MediaPlayerVideoFragment extends MediaPlayerFragment {

    private static final String KEY_POSITION = "video position";

    @Nullable
    private VideoView mVideoView;

    /**
     * Position in milliseconds, as VideoView reports it.
     */
    private int mPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_player_video, container, false);
        mVideoView = view.findViewById(R.id.video_media_player);
        MediaController mediaController = new MediaController(getContext());
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setVideoPath(mMediaInfos.url);
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(KEY_POSITION, 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // Seeking only moves the position; playback starts when the user presses play in the
            // controls.
            mVideoView.seekTo(mPosition);
        }
    }

    /**
     * Only the page the user looks at plays.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, hence the null check. Becoming visible again
        // does not resume playback.
        if (mVideoView != null && !isVisibleToUser && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // The position is read before pausing, so the saved value matches where the user was.
            mPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, mPosition);
    }
}
