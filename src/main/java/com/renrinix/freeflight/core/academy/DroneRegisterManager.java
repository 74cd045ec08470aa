/*
 * Registers the user's known drones with the Academy and remembers, in private SharedPreferences,
 * which serials the Academy accepted. A registration attempt runs only when an Academy manager is
 * connected, internet is available and no task is already running. Attempts are triggered by
 * connection, by network returning and by changes to the user's drone list. Each run filters out
 * already-accepted and unsuitable serials and sends the rest one by one on the Academy executor.
 * Accepted serials are saved as responses arrive.
 */
package com.renrinix.freeflight.core.academy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthAddDroneListener;
import com.renrinix.arsdk.aracademy.ARAcademyDrone;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.user.UserProduct;
import com.renrinix.freeflight.user.UserSettings;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class register current user drones to Academy as soon as Academy manager is available and internet and drone list are available
 */
public class DroneRegisterManager {
    private static final String TAG = "DroneRegisterManager";
    /**
     * Preference key for the set of serials the Academy answered OK for; it is written only from
     * that response.
     */
    private static final String SERIALS_SENT_SHARED_PREF_KEY = "serials_sent";
    private static final String DRONE_REGISTRATION_SHARED_PREFERENCES_NAME = "drone_registration";
    /**
     * Serial excluded from registration, along with empty serials and those ending in "_bridged".
     */
    private static final String DRONE_SIMULATOR_SERIAL = "000000000000000000";

    @NonNull
    private final UserSettings mUserSettings;
    @NonNull
    private final SharedPreferences mSharedPreferences;

    @Nullable
    private ARAcademyManager mAcademyManager;
    /**
     * Non-null while a registration task runs, and registerDrone starts none while it is set. The
     * task clears it on the main thread when it ends or is cancelled.
     */
    @Nullable
    private DroneRegisterTask mDroneRegisterTask;
    private boolean mInternetAvailable = false;

    @NonNull
    private final UserSettings.OnUserDroneChangeListener mOnUserDroneChangeListener = new UserSettings.OnUserDroneChangeListener() {
        @Override
        public void onChange() {
            // Uses whichever manager is current; registerDrone ignores the call when it is null.
            registerDrone(mAcademyManager);
        }
    };

    DroneRegisterManager(@NonNull Context context, @NonNull UserSettings userSettings) {
        mUserSettings = userSettings;
        mSharedPreferences = context.getSharedPreferences(DRONE_REGISTRATION_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    void start() {
        // Only subscribes to drone list changes; a registration also needs onAcademyConnected and
        // onNetworkChanged(true).
        mUserSettings.addOnUserDroneChangeListener(mOnUserDroneChangeListener);
    }

    void stop() {
        mUserSettings.removeOnUserDroneChangeListener(mOnUserDroneChangeListener);
        if (mDroneRegisterTask != null) {
            // cancel(false) does not interrupt the task; the loop stops at its next isCancelled
            // check, and requests already sent may still be recorded.
            mDroneRegisterTask.cancel(false);
        }
    }

    public boolean isDroneRegistered(@NonNull String droneId) {
        // A serial counts as registered only after the Academy answered OK for it; with no saved
        // set the answer is false.
        final Set<String> serialsAlreadySent = mSharedPreferences.getStringSet(SERIALS_SENT_SHARED_PREF_KEY, null);
        return serialsAlreadySent != null && serialsAlreadySent.contains(droneId);
    }

    void onAcademyConnected(@NonNull ARAcademyManager academyManager) {
        mAcademyManager = academyManager;
        registerDrone(mAcademyManager);
    }

    void onAcademyDisconnected() {
        mAcademyManager = null;
        if (mDroneRegisterTask != null) {
            mDroneRegisterTask.cancel(false);
        }
    }

    void onNetworkChanged(boolean internetAvailable) {
        mInternetAvailable = internetAvailable;
        if (mInternetAvailable) {
            registerDrone(mAcademyManager);
        } else if (mDroneRegisterTask != null) {
            mDroneRegisterTask.cancel(false);
        }
    }

    private void registerDrone(@Nullable ARAcademyManager academyManager) {
        // All three conditions must hold; a trigger that arrives while a task runs is not queued.
        if (mDroneRegisterTask == null && academyManager != null && mInternetAvailable) {
            mDroneRegisterTask = new DroneRegisterTask();
            mDroneRegisterTask.executeOnExecutor(ExecutorStore.getAcademyExecutor(), academyManager);
        }
    }

    private class DroneRegisterTask extends AsyncTask<ARAcademyManager, Void, Void> {

        @Override
        @WorkerThread
        protected Void doInBackground(ARAcademyManager... params) {
            final ARAcademyManager academyManager = params[0];
            final List<UserProduct> userDronesToRegister = new ArrayList<>();
            final UserSettings settings = CoreManager.getInstance().getUserSettings();
            final List<UserProduct> knownDrones = settings.getKnownDrones();

            Set<String> serialsAlreadySent = mSharedPreferences.getStringSet(SERIALS_SENT_SHARED_PREF_KEY, null);
            if (serialsAlreadySent == null) {
                serialsAlreadySent = new HashSet<>();
            }

            for (UserProduct drone : knownDrones) {
                final String serial = drone.getUid();
                if (!TextUtils.isEmpty(serial) && !serialsAlreadySent.contains(serial) &&
                        !serial.equals(DRONE_SIMULATOR_SERIAL) && !serial.endsWith("_bridged")) {
                    userDronesToRegister.add(drone);
                }
            }

            // The set returned by getStringSet must not be modified, so a copy is grown and saved
            // in full on each OK. Example: one saved serial plus two newly accepted ones leaves
            // three stored.
            final Set<String> newSerialsAlreadySent = new HashSet<>(serialsAlreadySent);
            for (final UserProduct userDrone : userDronesToRegister) {
                // Checked before each request, so cancelling stops the drones not yet sent but not
                // the one in flight.
                if (isCancelled()) {
                    break;
                }

                final ARAcademyDrone drone = new ARAcademyDrone();
                drone.setSerial(userDrone.getUid());
                drone.setProductId(ARDiscoveryService.getProductID(userDrone.getProduct()));
                drone.setNickname(userDrone.getName());
                drone.setDevice(Build.MODEL);
                Log.i(TAG, "registerDrone " + drone.getSerial());
                try {
                    academyManager.asyncAuthAddDrone(drone, new ARAcademyAuthAddDroneListener() {
                        @Override
                        public void onAuthAddDroneResponse(ARACADEMY_ERROR_ENUM error, ARAcademyDrone model) {
                            if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                                newSerialsAlreadySent.add(drone.getSerial());
                                mSharedPreferences.edit().putStringSet(SERIALS_SENT_SHARED_PREF_KEY, newSerialsAlreadySent).apply();
                            }
                        }
                    });
                } catch (ARAcademyException e) {
                    e.printStackTrace();
                    // The first exception ends the whole batch; the remaining drones wait for the
                    // next trigger.
                    break;
                }
            }
            return null;
        }

        @MainThread
        @Override
        protected void onCancelled(Void aVoid) {
            // Clearing the field lets the next trigger start a fresh task.
            mDroneRegisterTask = null;
        }

        @MainThread
        @Override
        protected void onPostExecute(Void aVoid) {
            mDroneRegisterTask = null;
        }
    }
}
