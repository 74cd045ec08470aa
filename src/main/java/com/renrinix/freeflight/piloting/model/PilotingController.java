package com.renrinix.freeflight.piloting.model;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.piloting.model.dummy.DummyModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;

/**
 * The model side of the piloting screen: it watches the model store while the screen is started
 * and reports a configuration change when the drone or the remote it was built for is replaced,
 * or when there is no drone to pilot. It stops the drone's moves when the screen is left.
 */
public class PilotingController {

    private static final String TAG = "FF4.Pilot";

    /**
     * Told when the screen no longer fits the drone and remote.
     */
    public interface OnModelConfigurationChangeListener {
        void onModelConfigurationChange();
    }

    @NonNull
    private final ModelStore mModelStore;
    @NonNull
    private final DroneModel mModel;
    @Nullable
    private final SkyControllerModel mRemoteCtrlModel;
    @NonNull
    private final OnModelConfigurationChangeListener mListener;
    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mChangeReported;

    @NonNull
    private final ModelStore.Listener mModelListener = new ModelStore.Listener() {
        @Override
        public void onModelChange(@Nullable Model model) {
            if (model != mModel || model instanceof DummyModel) {
                Log.i(TAG, "drone model " + (model instanceof DummyModel ? "absent" : "replaced"));
                reportChange();
            }
        }
    };

    @NonNull
    private final ModelStore.RemoteCtrlListener mRemoteCtrlListener = new ModelStore.RemoteCtrlListener() {
        @Override
        public void onRemoteCtrlModelChange(@Nullable Model model) {
            if (model != mRemoteCtrlModel) {
                Log.i(TAG, "remote model replaced");
                reportChange();
            }
        }
    };

    public PilotingController(@NonNull ModelStore modelStore, @NonNull DroneModel model,
                              @Nullable SkyControllerModel remoteCtrlModel,
                              @NonNull OnModelConfigurationChangeListener listener) {
        mModelStore = modelStore;
        mModel = model;
        mRemoteCtrlModel = remoteCtrlModel;
        mListener = listener;
    }

    @Nullable
    public SkyControllerModel getRemoteCtrlModel() {
        return mRemoteCtrlModel;
    }

    /**
     * The store tells the current models at once, so a change made while stopped is seen here.
     */
    public void start() {
        mModelStore.addListener(mModelListener);
        mModelStore.addRemoteCtrlListener(mRemoteCtrlListener);
    }

    public void resume() {
    }

    /**
     * No stick stays pushed while the screen is not in front.
     */
    public void pause() {
        if (mModel instanceof QuadcopterModel && mModel.getConnectionState().isDroneConnected()) {
            ((QuadcopterModel) mModel).setPilotingCommand(0, 0, 0, 0);
        }
    }

    public void stop() {
        mModelStore.removeListener(mModelListener);
        mModelStore.removeRemoteCtrlListener(mRemoteCtrlListener);
    }

    public void destroy() {
        stop();
    }

    private void reportChange() {
        // The store may tell from the connection thread; the screen is told on the main one.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mChangeReported) {
                    mChangeReported = true;
                    mListener.onModelConfigurationChange();
                }
            }
        });
    }
}
