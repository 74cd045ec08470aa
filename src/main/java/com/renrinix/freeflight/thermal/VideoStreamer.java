/*
 * Declares the controls a video source exposes: start, pause and destroy; duration, current
 * position and seeking, all in milliseconds; a playback speed with a reported maximum; and adding
 * or removing listeners for decoded frames.
 */
package com.renrinix.freeflight.thermal;

import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.video.VideoStreamingController;

public interface VideoStreamer {

    void start();

    void pause();

    void destroy();

    long getDurationMs();

    long getCurrentTimestampMs();

    void seekToMs(long ms);

    float getMaxSpeed();

    void setSpeed(float speed);

    void setOnFrameDecodedListener(@NonNull VideoStreamingController.OnFrameDecodedListener onFrameDecodedListener);

    void removeOnFrameDecodedListener(@NonNull VideoStreamingController.OnFrameDecodedListener onFrameDecodedListener);

}
