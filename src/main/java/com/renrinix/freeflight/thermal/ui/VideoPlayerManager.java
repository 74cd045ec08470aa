/*
 * Coordinates a video streamer with a frame buffer that feeds a ThermalDataController, in two
 * phases. A seek pauses and empties the buffer and routes decoded frames to mSeekProvider until
 * one lands within TIMESTAMP_TOLERANCE of the target; that frame goes straight to the data
 * controller, after which decoding either stops there if paused or is handed over to the
 * FrameBufferer. While playing, the buffer's threshold callbacks throttle the streamer. Seek state
 * is shared between seek() and the decode callback under one lock, and since mPaused starts true
 * the first start() seeks rather than plays.
 */
package com.renrinix.freeflight.thermal.ui;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.thermal.FrameBufferer;
import com.renrinix.freeflight.thermal.FrameQueue;
import com.renrinix.freeflight.thermal.ThermalDataController;
import com.renrinix.freeflight.thermal.VideoStreamer;

public class VideoPlayerManager {

    /**
     * Applied on both sides of the target: a seek to 5000 ms accepts any frame from 4750 to 5250
     * ms.
     */
    public static final int TIMESTAMP_TOLERANCE = 250; //ms
    /**
     * One-shot completion callback for the current seek, posted on this handler once the sought
     * frame arrives and then cleared.
     */
    @Nullable
    Handler mHandler;
    @Nullable
    Runnable mCallback;
    @NonNull
    private VideoStreamer mVideoStreamer;
    @NonNull
    private ThermalDataController mThermalDataController;
    @NonNull
    private FrameBufferer mFrameBufferer;
    /**
     * mSeeking and mSeekTimestamp are written in seek() and read in the decode callback, both
     * inside the lock.
     */
    private boolean mSeeking = false;
    private long mSeekTimestamp;
    private boolean mPaused = true;
    @NonNull
    private Object lock = new Object();
    @NonNull
    private final FrameQueue.OnThresholdListener mOnThresholdListener = new FrameQueue.OnThresholdListener() {

        @Override
        public void onLowThreshold() {
            mVideoStreamer.setSpeed(mVideoStreamer.getMaxSpeed());
        }

        @Override
        public void onHighThreshold() {
            mVideoStreamer.pause();
        }
    };
    @NonNull
    VideoStreamingController.OnFrameDecodedListener mSeekProvider = new VideoStreamingController.OnFrameDecodedListener() {
        @Override
        public void onFrameDecoded(@NonNull final ARCodecsComponent[] components,
                                   final long timestamp,
                                   final boolean metadataAvailable,
                                   final float frameQw,
                                   final float frameQx,
                                   final float frameQy,
                                   final float frameQz,
                                   final int videoWidth,
                                   final int videoHeight,
                                   final UserMetadata usermetadata) {
            synchronized (lock) {
                if (mSeeking && (isTimestampValid(mSeekTimestamp, timestamp))) {
                    mSeeking = false;
                    mThermalDataController.onFrameDecoded(components, timestamp, metadataAvailable, frameQw, frameQx, frameQy, frameQz,
                            videoWidth, videoHeight, usermetadata);
                    // A paused replay stops after the single sought frame, and goes back to it,
                    // since the frames decoded before the pause lands are dropped. Otherwise
                    // decoding continues into the buffer.
                    if (mPaused) {
                        mVideoStreamer.pause();
                        mVideoStreamer.seekToMs(timestamp);
                    } else {
                        mVideoStreamer.setOnFrameDecodedListener(mFrameBufferer);
                    }
                    // Posting then nulling both fields makes the callback run at most once per
                    // seek.
                    if (mHandler != null && mCallback != null) {
                        mHandler.post(mCallback);
                        mHandler = null;
                        mCallback = null;
                    }
                }
            }
        }
    };

    public VideoPlayerManager(@NonNull final VideoStreamer videoStreamer, @NonNull final ThermalDataController thermalDataController) {
        mVideoStreamer = videoStreamer;
        mThermalDataController = thermalDataController;
        mFrameBufferer = new FrameBufferer(mThermalDataController);
        mFrameBufferer.setOnThresholdListener(mOnThresholdListener);
    }

    /**
     * When paused, start re-seeks to the given position and honours the callback; when playing, it
     * only calls play and the handler and callback are ignored.
     */
    public void start(final long timestampMilliSeconds, @Nullable Handler handler, @Nullable Runnable callback) {
        if (mPaused) {
            seek(timestampMilliSeconds, handler, callback);
        } else {
            play();
        }
    }

    /**
     * Unlike pause, stop leaves mPaused unchanged, so a later start() after stop during playback
     * calls play instead of seeking.
     */
    public void stop() {
        mVideoStreamer.pause();
        mFrameBufferer.stop();
    }

    public void clear() {
        mFrameBufferer.clear();
    }

    public void pause() {
        mPaused = true;
        mVideoStreamer.pause();
        mFrameBufferer.stop();
    }

    /**
     * Re-routes decoder output into the buffer and re-attaches the threshold listener; it does not
     * call start on the streamer itself.
     */
    public void play() {
        mPaused = false;
        mVideoStreamer.setOnFrameDecodedListener(mFrameBufferer);
        mFrameBufferer.start();
        mFrameBufferer.setOnThresholdListener(mOnThresholdListener);
    }

    public void seek(long timestampMilliSeconds) {
        seek(timestampMilliSeconds, null, null);
    }

    public void seek(long timestampMilliSeconds, @Nullable Handler handler, @Nullable Runnable callback) {
        synchronized (lock) {
            // The streamer is paused and the buffer stopped and cleared first, so frames queued
            // from the old position never reach the data controller.
            mVideoStreamer.pause();
            mFrameBufferer.stop();
            mFrameBufferer.clear();
            mSeeking = true;
            mSeekTimestamp = timestampMilliSeconds;
            // The flag and target are set before the listener swap and seekToMs, so the first
            // frame from the new position can already be matched.
            mVideoStreamer.setOnFrameDecodedListener(mSeekProvider);
            mVideoStreamer.seekToMs(timestampMilliSeconds);
            mVideoStreamer.start();
            mFrameBufferer.start();
            // A seek without both handler and callback leaves any earlier pending callback in
            // place, to be posted when this seek's frame arrives.
            if (handler != null && callback != null) {
                mHandler = handler;
                mCallback = callback;
            }
        }
    }

    private boolean isTimestampValid(long reference, long value) {
        // A zero reference accepts up to 250 ms too, so a seek to 0 takes a first frame at 100 ms.
        return value >= reference - TIMESTAMP_TOLERANCE && value <= reference + TIMESTAMP_TOLERANCE;
    }
}
