/*
 * Hosts replay of a recorded thermal video: it builds a file-based video streamer and reads the
 * MP4 metadata from the same media URL, then hands both to a ThermalReplayUIController. Each later
 * lifecycle callback forwards to that controller, so all of them rely on onCreateView having run,
 * since the controller is only created there.
 */
package com.renrinix.freeflight.thermal.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.mediaplayer.MediaPlayerFragment;
import com.renrinix.freeflight.thermal.VideoFileStreamer;
import com.renrinix.freeflight.thermal.VideoStreamer;
import com.renrinix.libmp4.Libmp4;

import java.util.HashMap;
import java.util.Map;

public class ThermalReplayFragment extends MediaPlayerFragment {
    private static final String TAG = "ThermalReplayFragment";
    private ThermalReplayUIController mThermalReplayUIController;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // A fresh inflater from getContext() is used instead of the one passed in; attachToRoot is
        // false, so the container only supplies layout parameters.
        View rootView = layoutInflater.inflate(R.layout.thermal_replay_activity_main, container, false);
        VideoStreamer videoStreamer =  new VideoFileStreamer(mMediaInfos.url);

        Map<String, String> metadata;
        // Try-with-resources closes the Libmp4 handle after reading; on any exception the trace is
        // printed and an empty map is used, so the controller is still built.
        try (Libmp4 libmp4 = new Libmp4(mMediaInfos.url)) {
            metadata = libmp4.getMetadata();
        } catch (Exception e) {
            e.printStackTrace();
            metadata = new HashMap<>();
        }

        mThermalReplayUIController = new ThermalReplayUIController(getActivity(), rootView, videoStreamer,
                savedInstanceState, metadata);
        return rootView;
    }

    @Override
    public void onStart() {
        Log.e(TAG,"onStart");
        super.onStart();
        mThermalReplayUIController.start();
    }

    @Override
    public void onResume() {
        Log.e(TAG,"onResume");
        super.onResume();
        mThermalReplayUIController.resume();
    }

    @Override
    public void onPause() {
        Log.e(TAG,"onPause");
        super.onPause();
        mThermalReplayUIController.pause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mThermalReplayUIController.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        Log.e(TAG,"onStop");
        // Teardown mirrors setup: the controller stops before super.onStop, while onStart and
        // onResume call super first.
        mThermalReplayUIController.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG,"onDestroy");
        mThermalReplayUIController.destroy();
        // Clears the keep-screen-on window flag so the device may sleep again once replay is
        // destroyed.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mThermalReplayUIController.lowMemory();
    }

    @Override
    public boolean needTitleBar() {
        return false;
    }

}
