/*
 * Turns the current drone's piloting and behaviour modes into one follow-me state and asks the
 * drone for new modes. It follows whichever Model the ModelStore holds, moving its change listener
 * to each new model. Model changes are posted to the main handler, where updateState recomputes
 * the state and tells listeners only when it differs. requestFollowMe keeps GPS updates running
 * until stop() removes them. Mode requests do nothing unless the model is a BebopModel.
 */
package com.renrinix.freeflight.core;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follow me of the current drone: asks the drone to follow the user (geographically or relative to
 * him) or to look at him, and tells its listeners the state the drone reports, on the main thread.
 * States: 0 none, 1 follow geo, 2 follow relative, 3 look at.
 */
public class FollowMeManager {

    private static final String TAG = "FF4.FollowMe";

    public interface Listener {
        void onStateChanged(int state);
    }

    /** Drone piloting modes (none, look at, follow) and behaviour modes (geographic, relative, look at). */
    private static final int PILOTING_MODE_NONE = 0;
    private static final int PILOTING_MODE_LOOK_AT = 1;
    private static final int PILOTING_MODE_FOLLOW = 2;
    private static final int BEHAVIOR_MODE_GEOGRAPHIC = 0;
    private static final int BEHAVIOR_MODE_RELATIVE = 1;
    private static final int BEHAVIOR_MODE_LOOK_AT = 2;

    /**
     * Passed as the minimum time between GPS updates, with a minimum distance of 0, so updates may
     * arrive about once a second even when the user stands still.
     */
    private static final long LOCATION_MIN_TIME_MS = 1000;

    @NonNull
    private final Context mContext;
    @NonNull
    private final ModelStore mModelStore;
    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

    @Nullable
    private Model mModel;
    /**
     * Starts at 0, so an initial model with no follow mode causes no notification.
     */
    private int mState;
    /**
     * Guards against registering the location listener twice and tells stop() whether there are
     * updates to remove.
     */
    private boolean mLocationRequested;

    @NonNull
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix itself is read through SmartLocationManager; keeping GPS on is what counts.
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @NonNull
    private final Model.Listener mModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            // Each change posts the same runnable. Extra runs are harmless because updateState
            // only notifies when the computed state moves.
            mMainHandler.post(mUpdateStateRunnable);
        }
    };

    @NonNull
    private final Runnable mUpdateStateRunnable = new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    };

    public FollowMeManager(@NonNull Context context, @NonNull ModelStore modelStore) {
        mContext = context.getApplicationContext();
        mModelStore = modelStore;
        // Model swaps are posted to the main handler, while the first setModel below runs directly
        // on the calling thread.
        mModelStore.addListener(new ModelStore.Listener() {
            @Override
            public void onModelChange(@Nullable final Model newModel) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setModel(newModel);
                    }
                });
            }
        });
        setModel(mModelStore.getModel());
    }

    public void addListener(@NonNull Listener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Follow me is in this build of the app when the build may use the phone's precise location,
     * which the drone follows.
     */
    public boolean isFollowMeAvailable() {
        try {
            final String[] permissions = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // This reads the permissions declared by the app, not whether the user granted them.
            // requestedPermissions is null when the app declares none.
            return permissions != null && Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Visual tracking works on the decoded pictures through OpenGL ES 2.
     */
    public boolean checkLynxAvailable() {
        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo info = activityManager == null ? null : activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the high 16 bits, so 0x20000 is version 2.0,
        // and 0x30000 (3.0) also passes.
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    public boolean isInAnyFollowMeState() {
        return mState != 0;
    }

    /**
     * Turns the device's GPS on, so that the user's position is known when the drone follows him.
     * stop() turns it off.
     */
    public void requestFollowMe() {
        // Does nothing if updates are already running or fine location is not granted. The flag
        // stays false in that case, so a later call can try again.
        if (mLocationRequested || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            try {
                // Callbacks are delivered on the main looper. The SecurityException catch covers
                // the permission being withdrawn between the check and this call.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME_MS, 0,
                        mLocationListener, Looper.getMainLooper());
                mLocationRequested = true;
            } catch (SecurityException e) {
                Log.w(TAG, "No location permission", e);
            }
        }
    }

    public void followMeGeo() {
        requestMode(PILOTING_MODE_FOLLOW, BEHAVIOR_MODE_GEOGRAPHIC);
    }

    public void followMeRelative() {
        requestMode(PILOTING_MODE_FOLLOW, BEHAVIOR_MODE_RELATIVE);
    }

    public void lookAt() {
        requestMode(PILOTING_MODE_LOOK_AT, BEHAVIOR_MODE_LOOK_AT);
    }

    public void stop() {
        // Asks the drone for piloting mode none, paired with geographic behaviour, before turning
        // GPS off.
        requestMode(PILOTING_MODE_NONE, BEHAVIOR_MODE_GEOGRAPHIC);
        if (mLocationRequested) {
            mLocationRequested = false;
            final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(mLocationListener);
            }
        }
    }

    private void requestMode(int pilotingMode, int behaviorMode) {
        // A null model or one that is not a BebopModel ignores the request, so the reported state
        // stays as it was.
        if (mModel instanceof BebopModel) {
            ((BebopModel) mModel).setFollowMeMode(pilotingMode, behaviorMode);
        }
    }

    private void setModel(@Nullable Model model) {
        // The listener is moved only when the model really changes. updateState runs either way,
        // so the state is recomputed for the current model.
        if (model != mModel) {
            if (mModel != null) {
                mModel.removeListener(mModelListener);
            }
            mModel = model;
            if (mModel != null) {
                mModel.addListener(mModelListener);
            }
        }
        updateState();
    }

    /**
     * Reads the state from the drone's piloting and behaviour modes.
     */
    private void updateState() {
        int state = 0;
        if (mModel instanceof BebopModel) {
            final BebopModel model = (BebopModel) mModel;
            switch (model.getPilotingMode()) {
                case PILOTING_MODE_LOOK_AT:
                    state = 3;
                    break;
                case PILOTING_MODE_FOLLOW:
                    // Follow with relative behaviour gives 2, and follow with any other behaviour
                    // gives 1. For example, piloting 2 with behaviour 0 gives 1, and piloting 1
                    // gives 3.
                    state = model.getBehaviorMode() == BEHAVIOR_MODE_RELATIVE ? 2 : 1;
                    break;
                default:
                    break;
            }
        }
        // Listeners hear only real changes. For example, a model switch from none to a drone not
        // following anyone leaves the state 0 and tells nobody.
        if (state != mState) {
            mState = state;
            for (Listener listener : mListeners) {
                listener.onStateChanged(state);
            }
        }
    }
}
