package com.renrinix.freeflight.gamepad;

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

    private final Model.Listener mModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            notifyStateChanged();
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
        return isConnected();
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
