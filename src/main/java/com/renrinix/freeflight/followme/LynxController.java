package com.renrinix.freeflight.followme;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.arsdk.lynx.LynxManager;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;

/**
 * Visual tracking of the follow me target: the decoded pictures go to the tracker, and its
 * results come back, on the main thread, to the result listener. Leaving follow me drops the
 * target.
 */
public class LynxController implements FollowMeManager.Listener, VideoStreamingController.OnFrameDecodedListener {

    /**
     * Told of each tracking result.
     */
    public interface OnLynxResultListener {
        void onLynxResultUpdate(@NonNull LynxManager.LynxResult result);
    }

    @NonNull
    private final LynxManager mLynxManager = new LynxManager();
    @NonNull
    private final BebopModel mModel;
    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private volatile OnLynxResultListener mLynxResultListener;

    public LynxController(@NonNull Context context, @NonNull BebopModel model) {
        mModel = model;
    }

    public void setLynxResultListener(@Nullable OnLynxResultListener listener) {
        mLynxResultListener = listener;
    }

    public void start() {
        mLynxManager.start();
    }

    public void stop() {
        mLynxManager.stop();
    }

    public void destroy() {
        mLynxResultListener = null;
        mLynxManager.destroy();
    }

    /**
     * Selects the target around a point, in fractions of the picture.
     */
    public void setUserTouch(float x, float y) {
        mLynxManager.setUserTouch(x, y);
    }

    /**
     * Selects the target inside a box, in fractions of the picture.
     */
    public void smartBoxing(@NonNull RectF roi) {
        mLynxManager.smartBoxing(roi);
    }

    public void standBy() {
        mLynxManager.standBy();
    }

    @Override
    public void onStateChanged(int state) {
        if (state == 0) {
            mLynxManager.standBy();
        }
    }

    @Override
    public void onFrameDecoded(@NonNull ARCodecsComponent[] components, long timestamp, boolean metadataAvailable,
                               float qW, float qX, float qY, float qZ, int width, int height,
                               @Nullable UserMetadata userMetadata) {
        if (!mModel.getConnectionState().isDroneConnected()) {
            return;
        }
        final LynxManager.LynxResult result = mLynxManager.processFrame(components, width, height, timestamp);
        if (result != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final OnLynxResultListener listener = mLynxResultListener;
                    if (listener != null) {
                        listener.onLynxResultUpdate(result);
                    }
                }
            });
        }
    }
}
