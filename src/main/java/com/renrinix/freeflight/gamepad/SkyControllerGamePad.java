/*
 * Adapts a SkyController model to the gamepad contract: connection and battery are read straight
 * from the model, and each change of the model is passed to the gamepad's state listeners on the
 * main thread. The wrapper listens to its model from construction until destroy, which the manager
 * calls when it drops this gamepad.
 */
package com.renrinix.freeflight.gamepad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;

/**
 * The SkyController remote used as the app's gamepad: its state is the remote's model.
 */
public class SkyControllerGamePad extends GamePad {

    public static final int TYPE = 3;

    @NonNull
    private final SkyControllerModel mSkyControllerModel;

    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyStateChanged();
        }
    };

    /**
     * The remote's model changes on the remote's thread; the gamepad's listeners hear of it on the
     * main thread.
     */
    private final Model.Listener mModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            // Removing before posting folds a burst of model changes into one pending
            // notification; three quick changes give a single onChange.
            mMainHandler.removeCallbacks(mNotifyRunnable);
            mMainHandler.post(mNotifyRunnable);
        }
    };

    public SkyControllerGamePad(@NonNull SkyControllerModel skyControllerModel) {
        mSkyControllerModel = skyControllerModel;
        mSkyControllerModel.addListener(mModelListener);
    }

    @NonNull
    public SkyControllerModel getSkyControllerModel() {
        return mSkyControllerModel;
    }

    /**
     * Stops following the remote's model.
     */
    public void destroy() {
        mSkyControllerModel.removeListener(mModelListener);
        // Also drops a notification already queued, so listeners hear nothing from this gamepad
        // once it is destroyed.
        mMainHandler.removeCallbacks(mNotifyRunnable);
    }

    @Override
    public boolean isConnected() {
        return mSkyControllerModel.getConnectionState().isRemoteCtrlConnected();
    }

    @Override
    public int getBatteryLevel() {
        return mSkyControllerModel.getBatteryLevel();
    }

    @Override
    public boolean hasBatteryLevel() {
        // The battery level counts as known exactly while the remote is connected.
        return isConnected();
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
