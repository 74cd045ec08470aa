/*
 * Decides when the app should move the user onto a screen by itself: a Wi-Fi country choice, a
 * mandatory firmware update, an account login or the piloting screen. Listeners registered in the
 * constructor and in start() cache the current activity, app visibility, drone and remote-control
 * objects, and connection and flight state. These cached values feed four checker objects, and
 * each checker keeps its own condition. checkAutoLaunch tries the checkers in a fixed priority
 * through tryLauncher, which starts an activity only once the home screen has loaded, the app is
 * visible and an activity is current. getPendingIntent gives callers the same choice on request,
 * with the registration check added. stop() undoes start() and clears the cached state.
 */
package com.renrinix.freeflight.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.core.academy.DroneRegisterManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.home.HomeActivity;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.myparrot.MyParrotManager;
import com.renrinix.freeflight.piloting.PilotingActivity;
import com.renrinix.freeflight.piloting.model.WifiCountry;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.ui.util.WifiLocalisationState;
import com.renrinix.freeflight.start.CountryChoiceActivity;
import com.renrinix.freeflight.update.ForceUpdateActivity;
import com.renrinix.freeflight.update.UpdateSyncable;
import com.renrinix.freeflight.update.UpdaterActivity;
import com.renrinix.freeflight.update.task.AssetEmbeddedFirmwareCopyTask;
import com.renrinix.freeflight.update.task.EmbeddedFirmwareCopyTask;
import com.renrinix.freeflight.update.task.ObbEmbeddedFirmwareCopyTask;
import com.renrinix.freeflight.user.UserDrone;
import com.renrinix.freeflight.user.UserRemoteCtrl;
import com.renrinix.freeflight.user.UserSettings;
import com.renrinix.freeflight.util.FirmwareVersionChecker;
import com.renrinix.freeflight.util.Screen;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;

import java.util.Locale;

/**
 * The inner checkers read this instance's fields directly instead of taking arguments, so a
 * checker's condition is only as fresh as the last refresh call that read them.
 */
public class AutoLaunchManager {

    private static final String TAG = "AutoLaunchManager";

    /**
     * Extra key put, with the value true, on the login intent built by RegistrationChecker.
     */
    public static final String KEY_INTERNET_NEEDED = "internet_needed";

    /**
     * Asks for the country choice screen when checkWifiCountry finds that the connected drone
     * needs a Wi-Fi country set.
     */
    private class WifiCountryChecker extends AutoLaunchChecker {
        @Override
        @Nullable
        public Intent getLaunchIntent() {
            // FLAG_ACTIVITY_NEW_TASK is set because tryLauncher calls startActivity on mContext,
            // which need not be an Activity.
            Intent activity = new Intent(mContext, CountryChoiceActivity.class);
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return activity;
        }

        /**
         * Any call, whatever the value, also clears the condition, so once tryLauncher consumes
         * this checker, getPendingIntent stops returning the country screen until checkWifiCountry
         * sets the condition again.
         */
        @Override
        public void setNeedAutoLaunch(boolean need) {
            super.setNeedAutoLaunch(need);
            setCondition(false);
        }

        /**
         * Returns 2 while the country screen is already showing, so tryLauncher clears the need
         * flag and does not stack a second copy of the screen.
         */
        @Override
        public int getLaunchType(@NonNull Activity currentActivity) {
            if (currentActivity instanceof CountryChoiceActivity) {
                return 2;
            }
            return super.getLaunchType(currentActivity);
        }
    }

    /**
     * Two flags, one for the drone and one for the remote control, written directly by
     * checkDroneFirmware and checkRemoteFirmware and combined in refreshCondition.
     */
    private class ForceUpdateChecker extends AutoLaunchChecker {
        private boolean mDroneNeedsUpdate;
        private boolean mGamePadNeedsUpdate;

        /**
         * The condition is the OR of the two flags, and game pad mode 2 is locked or unlocked in
         * the same step so the lock follows the condition; for example, drone false and pad true
         * gives condition true and the lock held.
         */
        private void refreshCondition() {
            boolean needUpdate = mDroneNeedsUpdate || mGamePadNeedsUpdate;
            super.setCondition(needUpdate);
            if (needUpdate) {
                mGamePadManager.lockGamePadMode(2);
            } else {
                mGamePadManager.unlockGamePadMode(2);
            }
        }

        @Override
        public void reset() {
            // Both flags are cleared after the base reset, so the next refreshCondition starts
            // from no update needed.
            super.reset();
            mDroneNeedsUpdate = mGamePadNeedsUpdate = false;
        }

        @Nullable
        @Override
        public Intent getLaunchIntent() {
            // The drone takes precedence. If its flag is set but mUserDrone is null, the remote
            // branch is tried. If neither branch applies, the result is null, and tryLauncher then
            // clears the condition.
            Intent activity = null;
            if (mDroneNeedsUpdate && mUserDrone != null) {
                activity = ForceUpdateActivity.getStartingIntent(mContext, mUserDrone.getProduct());
            } else if (mGamePadNeedsUpdate && mUserRemoteCtrl != null) {
                activity = ForceUpdateActivity.getStartingIntent(mContext, mUserRemoteCtrl.getProduct());
            }
            return activity;
        }

        @Override
        public int getLaunchType(@NonNull Activity currentActivity) {
            if (currentActivity instanceof CountryChoiceActivity) {
                return 0;
            } else if (currentActivity instanceof ForceUpdateActivity
                    || currentActivity instanceof UpdaterActivity) {
                return 2;
            }
            return super.getLaunchType(currentActivity);
        }
    }

    /**
     * Public and exposed through getRegistrationChecker. checkAutoLaunch never tries it, so its
     * intent reaches the UI only through getPendingIntent, and its condition also gates
     * FpvModeChecker.
     */
    public class RegistrationChecker extends AutoLaunchChecker {

        /**
         * Registration is considered only when the location country code equals China's code,
         * ignoring case (a null code gives false), a current drone id exists, and the drone model
         * is connected and not flying. Then a missing account session means registration is
         * needed; a session whose drone is not registered also means it is needed and ends the
         * session. For example, with "cn", connected, on the ground, logged in and unregistered,
         * the result is condition true, a disconnect and game pad mode 1 locked.
         */
        private void refreshCondition() {
            boolean registrationNeeded = false;
            String droneModel = mUserSettings.getCurrentDroneId();
            String countryCode = mSmartLocationManager.getCountryCode();
            boolean runningApp = Locale.CHINA.getCountry().equalsIgnoreCase(countryCode);
            if (runningApp && droneModel != null
                    && mDroneModel != null
                    && mDroneModel.getConnectionState().isDroneConnected()
                    && !mDroneModel.isFlying()) {
                if (!mMyParrotManager.isConnectedToMyParrot()) {
                    registrationNeeded = true;
                } else {
                    boolean droneRegistered = mDroneRegisterManager.isDroneRegistered(droneModel);
                    if (!droneRegistered) {
                        registrationNeeded = true;
                        mMyParrotManager.disconnect();
                    }
                }
            }
            setCondition(registrationNeeded);
            if (registrationNeeded) {
                mGamePadManager.lockGamePadMode(1);
            } else {
                mGamePadManager.unlockGamePadMode(1);
            }
        }

        /**
         * Recomputes before reading, so every call has the side effects of refreshCondition: a
         * game pad lock change and possibly a disconnect of the account session.
         */
        public boolean checkConditionMet() {
            refreshCondition();
            return isConditionMet();
        }

        @Override
        public int getLaunchType(@NonNull Activity currentActivity) {
            // Always 0, which tryLauncher treats as no action whatever the current activity.
            return 0;
        }

        @Nullable
        @Override
        public Intent getLaunchIntent() {
            // The login screen is opened with KEY_INTERNET_NEEDED set to true.
            return new Intent(mContext, MyParrotLoginActivity.class)
                    .putExtra(KEY_INTERNET_NEEDED, true);
        }
    }

    private class FpvModeChecker extends AutoLaunchChecker {

        /**
         * Every term must hold, and evaluation stops at the first false term, so checkConditionMet
         * only runs, with its side effects, when everything before it is true. The force update
         * condition is read from its cache, not recomputed, so callers refresh firmware state
         * first, as mDroneConnectorListener does.
         */
        private void refreshCondition() {
            super.setCondition(mFpvStatePreference.isFpvAutoLaunchEnabled()
                    && mUserDrone != null
                    && mUserDrone.allowFpv()
                    && mUserDroneState == DeviceConnector.STATE_CONNECTED
                    && mUserRemoteCtrl != null
                    && mUserRemoteCtrl.allowFpv()
                    && mRemoteCtrlState == DeviceConnector.STATE_CONNECTED
                    && mDroneModel != null
                    && mDroneModel.isProductSerialFull()
                    && mDroneModel.connectionProtocolEnded()
                    && !mRegistrationChecker.checkConditionMet()
                    && !mForceUpdateChecker.isConditionMet());
        }

        @Nullable
        @Override
        public Intent getLaunchIntent() {
            // A large screen opens the piloting screen in LAUNCH_PILOTING mode, any other in
            // LAUNCH_FPV mode. If either device object is missing the result is null.
            Intent activity = null;
            if (mUserDrone != null && mUserRemoteCtrl != null) {
                ARDISCOVERY_PRODUCT_ENUM product = mUserDrone.getProduct();
                activity = PilotingActivity.getStartingIntent(mContext,
                        product, mUserRemoteCtrl.getProduct(), false,
                        Screen.isLargeScreen(mContext) ? PilotingActivity.LAUNCH_PILOTING : PilotingActivity.LAUNCH_FPV);
            }
            return activity;
        }

        @Override
        public int getLaunchType(@NonNull Activity currentActivity) {
            if (currentActivity instanceof CountryChoiceActivity
                    || currentActivity instanceof ForceUpdateActivity) {
                return 0;
            }

            if (currentActivity instanceof PilotingActivity) {
                return 2;
            }

            return super.getLaunchType(currentActivity);
        }
    }

    // end internal checkers

    private final
    @NonNull
    Context mContext;
    /**
     * Set by the activity listener and possibly null, and tryLauncher does nothing while it is
     * null.
     */
    @Nullable
    private Activity mCurrentActivity;
    /**
     * Latches true the first time HomeActivity becomes current and is cleared only by reset. Until
     * then no checker can launch.
     */
    private boolean mHomeActivityLoaded;

    @Nullable
    private DroneModel mDroneModel;
    /**
     * Last flying state seen by mDroneModelListener, used to detect changes. It is set back to
     * unknown on each model change, and checkDroneFirmware requires it to be 0.
     */
    private int mDroneFlyingState = DroneModel.FLYING_STATE_UNKNOWN;
    /**
     * Previous protocol-ended value, kept only for change detection in mDroneModelListener.
     * checkDroneFirmware reads the live value from the model instead.
     */
    private boolean mDroneConnectionProtocolEnded;

    // Connector Data
    @Nullable
    private UserRemoteCtrl mUserRemoteCtrl;
    @Nullable
    private UserDrone mUserDrone;
    /**
     * Compared with DeviceConnector.STATE_CONNECTED by the firmware, Wi-Fi and FPV checks.
     */
    private int mRemoteCtrlState;
    private int mUserDroneState;
    @Nullable
    private Model mRemoteCtrlModel;

    private final
    @NonNull
    GamePadManager mGamePadManager;
    private final
    @NonNull
    FpvStatePreference mFpvStatePreference;

    /**
     * Written by the visibility listener. tryLauncher refuses to launch while it is false.
     */
    private boolean mAppVisible;

    /**
     * Kept after starting so later callers can attach to a task still in progress instead of
     * starting another.
     */
    @Nullable
    private AssetEmbeddedFirmwareCopyTask mEmbeddedFirmwareCopyTask;
    @Nullable
    private ObbEmbeddedFirmwareCopyTask mObbEmbeddedFirmwareCopyTask;

    // Checker
    private final
    @NonNull
    WifiCountryChecker mWifiCountryChecker;
    private final
    @NonNull
    ForceUpdateChecker mForceUpdateChecker;
    private final
    @NonNull
    AutoLaunchManager.FpvModeChecker mFpvModeChecker;
    private
    @NonNull
    UserSettings mUserSettings;
    private
    @NonNull
    SmartLocationManager mSmartLocationManager;
    private final
    @NonNull
    RegistrationChecker mRegistrationChecker;
    private
    @NonNull
    MyParrotManager mMyParrotManager;
    private
    @NonNull
    DroneRegisterManager mDroneRegisterManager;
    private final
    @NonNull
    DeviceConnector mDeviceConnector;
    private
    @NonNull
    final ModelStore mModelStore;

    /**
     * The visibility and activity listeners are added here rather than in start(), and stop() does
     * not remove them, so they keep updating state and calling checkAutoLaunch across start/stop
     * cycles.
     */
    public AutoLaunchManager(@NonNull ApplicationManager applicationManager,
                             @NonNull Context context,
                             @NonNull UserSettings userSettings,
                             @NonNull SmartLocationManager smartLocationManager,
                             @NonNull MyParrotManager myParrotManager,
                             @NonNull AcademyManager academyManager,
                             @NonNull DeviceConnector deviceConnector,
                             @NonNull ModelStore modelStore,
                             @NonNull GamePadManager gamePadManager) {
        super();

        mContext = context;
        mModelStore = modelStore;
        mGamePadManager = gamePadManager;

        applicationManager.addOnApplicationVisibilityChangeListener(new ApplicationManager.OnApplicationVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                // Only becoming visible triggers a check; becoming hidden just blocks tryLauncher
                // through mAppVisible.
                Log.d(TAG, "onVisibilityChange : " + visible);
                mAppVisible = visible;
                if (mAppVisible) {
                    checkAutoLaunch();
                }
            }
        });

        applicationManager.addOnCurrentActivityChangeListener(new ApplicationManager.OnCurrentActivityChangeListener() {
            @Override
            public void onCurrentActivityChange(@Nullable Activity activity) {
                // A null activity is stored without a check, which blocks tryLauncher. The first
                // HomeActivity sets the latch, and every non-null activity runs checkAutoLaunch.
                mCurrentActivity = activity;
                if (!mHomeActivityLoaded && activity instanceof HomeActivity) {
                    mHomeActivityLoaded = true;
                    checkAutoLaunch();
                } else if (activity != null) {
                    checkAutoLaunch();
                }
            }
        });

        mUserSettings = userSettings;
        mSmartLocationManager = smartLocationManager;
        mMyParrotManager = myParrotManager;
        mDroneRegisterManager = academyManager.getDroneRegisterManager();
        mDeviceConnector = deviceConnector;

        // The preference object is created here, but its change listener is hooked up only in
        // start().
        mFpvStatePreference = new FpvStatePreference(context);
        mWifiCountryChecker = new WifiCountryChecker();
        mForceUpdateChecker = new ForceUpdateChecker();
        mRegistrationChecker = new RegistrationChecker();
        mFpvModeChecker = new FpvModeChecker();
    }

    // Lifecycle
    public void start() {
        // Every registration here has a matching removal in stop(). A blacklist update broadcast
        // makes both products' firmware be checked again.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBlacklistUpdatedReceiver,
                new IntentFilter(UpdateSyncable.BLACKLIST_UPDATED_INTENT_FILTER));
        mModelStore.addListener(mModelStoreListener);
        mDeviceConnector.registerListener(mDroneConnectorListener);
        mModelStore.addRemoteCtrlListener(mRemoteCtrlListener);
        mFpvStatePreference.getSharedPreferences().registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    public void stop() {
        mModelStore.removeListener(mModelStoreListener);
        // The drone model listener must be removed before reset() nulls mDroneModel, or the
        // reference is lost and the listener stays attached to the old model.
        if (mDroneModel != null) {
            mDroneModel.removeListener(mDroneModelListener);
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBlacklistUpdatedReceiver);
        // reset() runs between the removals; the remaining listeners are detached after it.
        reset();

        mModelStore.removeRemoteCtrlListener(mRemoteCtrlListener);
        mDeviceConnector.unregisterListener(mDroneConnectorListener);
        mFpvStatePreference.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    private void reset() {
        // Only object references, the activity and visibility flags and the checker states are
        // cleared; the connection state ints, flying state and protocol flag keep their last
        // values.
        mDroneModel = null;
        mCurrentActivity = null;
        mHomeActivityLoaded =
                mAppVisible = false;
        mUserDrone = null;
        mRemoteCtrlModel = null;
        mUserRemoteCtrl = null;
        mWifiCountryChecker.reset();
        mForceUpdateChecker.reset();
        mRegistrationChecker.reset();
        mFpvModeChecker.reset();
    }

    /**
     * Start the copy task, or add the listener to the running one
     */
    public void copyAssetsEmbeddedFirmwares(@NonNull EmbeddedFirmwareCopyTask.OnCompletionListener listener) {
        Log.d(TAG, "copyAssetsEmbeddedFirmwares " + listener);
        // A new task is created only when none exists or the last one reached FINISHED. Otherwise
        // the listener is handed to the running task instead of starting a second copy. Both task
        // kinds run on the shared embedded firmware copy executor.
        if (mEmbeddedFirmwareCopyTask == null
                || mEmbeddedFirmwareCopyTask.getStatus() == AsyncTask.Status.FINISHED) {
            mEmbeddedFirmwareCopyTask = new AssetEmbeddedFirmwareCopyTask(mContext);
            mEmbeddedFirmwareCopyTask.setOnCompletionListener(listener);
            mEmbeddedFirmwareCopyTask.executeOnExecutor(ExecutorStore.getEmbeddedFirmwareCopyExecutor());
        } else {
            mEmbeddedFirmwareCopyTask.setOnCompletionListener(listener);
        }
    }

    /**
     * Remove copy task listener
     */
    public void removeAssetsEmbeddedFirmwareCopyListener(@NonNull EmbeddedFirmwareCopyTask.OnCompletionListener listener) {
        Log.d(TAG, "removeAssetsEmbeddedFirmwareCopyListener " + listener);
        // Before any task has been started this is a no-op.
        if (mEmbeddedFirmwareCopyTask != null) {
            mEmbeddedFirmwareCopyTask.removeOnCompletionListener(listener);
        }
    }

    /**
     * Start the extraction task, or add the listener to the running one
     */
    public void extractObbEmbeddedFirmwares(@NonNull EmbeddedFirmwareCopyTask.OnCompletionListener listener) {
        Log.d(TAG, "extractEmbeddedFirmwaresFromExpansions " + listener);
        // Same create-or-attach rule as the asset copy, applied to the expansion file extraction
        // task.
        if (mObbEmbeddedFirmwareCopyTask == null
                || mObbEmbeddedFirmwareCopyTask.getStatus() == AsyncTask.Status.FINISHED) {
            mObbEmbeddedFirmwareCopyTask = new ObbEmbeddedFirmwareCopyTask(mContext);
            mObbEmbeddedFirmwareCopyTask.setOnCompletionListener(listener);
            mObbEmbeddedFirmwareCopyTask.executeOnExecutor(ExecutorStore.getEmbeddedFirmwareCopyExecutor());
        } else {
            mObbEmbeddedFirmwareCopyTask.setOnCompletionListener(listener);
        }
    }

    /**
     * Remove extraction task listener
     */
    public void removeObbEmbeddedFirmwaresExtractionListener(
            @NonNull EmbeddedFirmwareCopyTask.OnCompletionListener listener) {
        Log.d(TAG, "removeObbEmbeddedFirmwaresExtractionListener " + listener);
        // Before any extraction task has been started this is a no-op.
        if (mObbEmbeddedFirmwareCopyTask != null) {
            mObbEmbeddedFirmwareCopyTask.removeOnCompletionListener(listener);
        }
    }

    private final
    @NonNull
    BroadcastReceiver mBlacklistUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The blacklist may change which versions count as mandatory updates, so both products
            // are checked again, followed by an auto-launch check.
            checkProductsFirmware();
        }
    };

    /**
     * The gates are checked in order: need flag, home loaded, app visible, current activity. If
     * any fails, nothing changes and a later check can retry.
     */
    private void tryLauncher(@NonNull AutoLaunchChecker launcher) {
        if (!launcher.isNeedAutoLaunch()) {
            return;
        }
        if (!mHomeActivityLoaded) {
            return;
        }
        if (!mAppVisible) {
            return;
        }
        if (mCurrentActivity == null) {
            return;
        }
        // 1 starts the checker's intent, 2 only consumes the need flag, and 0 or any other value
        // leaves everything as it is.
        int launchType = launcher.getLaunchType(mCurrentActivity);
        Log.d(TAG, "launchType: " + launchType + ", current activity: " + mCurrentActivity + ", " +
                "AutoLaunchChecker: " + launcher);
        switch (launchType) {
            case 1:
                // The need flag is cleared before the intent is built so the next check does not
                // start the same screen again. A null intent also clears the condition, so
                // getPendingIntent stops choosing this checker.
                launcher.setNeedAutoLaunch(false);
                Intent intent = launcher.getLaunchIntent();
                if (intent != null) {
                    mContext.startActivity(intent);
                } else {
                    launcher.setCondition(false);
                }
                break;
            case 2:
                launcher.setNeedAutoLaunch(false);
                break;
        }
    }

    private final
    @NonNull
    ModelStore.Listener mModelStoreListener = new ModelStore.Listener() {

        @Override
        public void onModelChange(@Nullable Model newModel) {
            // Only a change of model identity is handled; repeated notifications for the same
            // model are ignored.
            if (mDroneModel != newModel) {
                onDroneModelChanged(newModel);
            }
        }

    };

    public
    @NonNull
    FpvStatePreference getFpvStatePreference() {
        return mFpvStatePreference;
    }

    /**
     * The cast fails with ClassCastException for any non-null model that is not a DroneModel. The
     * cached flying state and protocol flag are reset so the new model's first onChange counts as
     * a change. A null model only clears state.
     */
    private void onDroneModelChanged(@Nullable Model newModel) {
        if (mDroneModel != null) {
            mDroneModel.removeListener(mDroneModelListener);
        }
        mDroneModel = (DroneModel) newModel;
        mWifiCountryChecker.reset();
        mForceUpdateChecker.mDroneNeedsUpdate = false;
        mDroneConnectionProtocolEnded = false;
        mDroneFlyingState = DroneModel.FLYING_STATE_UNKNOWN;
        if (mDroneModel != null) {
            // For a non-null model, the Wi-Fi country is checked, the model listener is attached,
            // and the FPV condition is recomputed before checkAutoLaunch reads the checkers.
            checkWifiCountry();
            mDroneModel.addListener(mDroneModelListener);
            mFpvModeChecker.refreshCondition();
            checkAutoLaunch();
        }
    }

    private void checkProductsFirmware() {
        // Both flags are recomputed before the auto-launch check, so the force update condition it
        // reads is current.
        checkDroneFirmware();
        checkRemoteFirmware();
        checkAutoLaunch();
    }

    private void checkDroneFirmware() {
        // The drone is checked only when connected, with flying state 0 and the connection
        // protocol ended, read live from the model; in any other case the drone flag is cleared.
        // refreshCondition then keeps the game pad lock in step.
        if (mDroneModel != null
                && mDroneFlyingState == 0
                && mUserDroneState == DeviceConnector.STATE_CONNECTED
                && mUserDrone != null
                && mDroneModel.connectionProtocolEnded()) {
            final
            @Nullable
            String droneSoftwareVersion = mDroneModel.getSoftwareVersion();
            mForceUpdateChecker.mDroneNeedsUpdate = FirmwareVersionChecker
                    .isProductUpdateMandatory(mContext, mUserDrone.getProduct(), droneSoftwareVersion);
        } else {
            mForceUpdateChecker.mDroneNeedsUpdate = false;
        }
        mForceUpdateChecker.refreshCondition();
    }

    private void checkRemoteFirmware() {
        // The remote control is skipped only when the drone is connected and its flying state is
        // not 0. A disconnected drone lets the check run whatever the cached state: for example, a
        // drone not connected with flying state 3 still lets the remote control be checked.
        if (mRemoteCtrlModel != null
                && !(mUserDroneState == DeviceConnector.STATE_CONNECTED && mDroneFlyingState != 0)
                && mRemoteCtrlState == DeviceConnector.STATE_CONNECTED
                && mUserRemoteCtrl != null) {
            final
            @Nullable
            String rcSoftwareVersion = mRemoteCtrlModel.getSoftwareVersion();
            mForceUpdateChecker.mGamePadNeedsUpdate = FirmwareVersionChecker
                    .isProductUpdateMandatory(mContext, mUserRemoteCtrl.getProduct(), rcSoftwareVersion);
        } else {
            mForceUpdateChecker.mGamePadNeedsUpdate = false;
        }
        mForceUpdateChecker.refreshCondition();
    }

    private final
    @NonNull
    Model.Listener mDroneModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            // Reacts only when the flying state or the protocol flag differs from its cached
            // value. Either change rechecks firmware, which also runs checkAutoLaunch, and
            // registration.
            if (mDroneModel != null) {
                int flyingState = mDroneModel.getFlyingState();
                boolean oldValue = mDroneConnectionProtocolEnded;
                mDroneConnectionProtocolEnded = mDroneModel.connectionProtocolEnded();
                if (mDroneFlyingState != flyingState || oldValue != mDroneConnectionProtocolEnded) {
                    mDroneFlyingState = flyingState;
                    checkProductsFirmware();
                    mRegistrationChecker.refreshCondition();
                    // FPV needs the protocol ended, so it is recomputed when that flag changes.
                    if (oldValue != mDroneConnectionProtocolEnded) {
                        mFpvModeChecker.refreshCondition();
                        checkAutoLaunch();
                    }
                }
            }
        }
    };

    private void checkWifiCountry() {
        boolean needSet = false;
        // Without a model, a connected drone and mUserDrone, the condition is set false, which
        // drops any earlier country request.
        if (mDroneModel != null && mUserDroneState == DeviceConnector.STATE_CONNECTED && mUserDrone != null) {
            WifiLocalisationState state = mDroneModel.getWifiLocalisationState();
            needSet = needSetWifiCountry(state);
        }
        mWifiCountryChecker.setCondition(needSet);
    }

    private void checkVideoStreamMode() {
        // Runs on every change of drone connection. When the connected drone reports stream mode
        // 2, it is set to 0.
        if (mDroneModel != null && mUserDroneState == DeviceConnector.STATE_CONNECTED
                && mDroneModel.getVideoStreamMode() == 2) {
            mDroneModel.setVideoStreamMode(0);
        }
    }

    /**
     * Returns true only for a connected drone in automatic country mode whose country is none of
     * the three listed. For example, automatic mode with US gives false; automatic mode with a
     * null country gives true; manual mode gives false.
     */
    private boolean needSetWifiCountry(@NonNull final WifiLocalisationState state) {
        if (mUserDrone != null && mUserDroneState == DeviceConnector.STATE_CONNECTED) {
            if (mDroneModel != null) {
                if (state.isInAutoCountryMode()) {
                    final
                    @Nullable
                    WifiCountry wifi = state.getWifiCountry();
                    if (wifi == WifiCountry.WIFI_COUNTRY_US
                            || wifi == WifiCountry.WIFI_COUNTRY_CANADA
                            || wifi == WifiCountry.WIFI_COUNTRY_ISRAEL) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public
    @NonNull
    RegistrationChecker getRegistrationChecker() {
        return mRegistrationChecker;
    }

    private final
    @NonNull
    DeviceConnector.IListener mDroneConnectorListener = new DeviceConnector.IListener() {
        // Drone and remote are compared separately, by reference and by state. The drone side
        // refreshes the Wi-Fi country, drone firmware and video mode; the remote side refreshes
        // its firmware.
        @Override
        public void onStateChanged(int state,
                                   @Nullable
                                   UserDrone userDrone, int ctrlState,
                                   @Nullable
                                   UserRemoteCtrl userRemoteCtrl) {
            boolean changed = false;
            if (mUserDrone != userDrone || mUserDroneState != state) {
                mUserDrone = userDrone;
                mUserDroneState = state;
                checkWifiCountry();
                checkDroneFirmware();
                checkVideoStreamMode();
                changed = true;
            }
            if (mUserRemoteCtrl != userRemoteCtrl || mRemoteCtrlState != ctrlState) {
                mUserRemoteCtrl = userRemoteCtrl;
                mRemoteCtrlState = ctrlState;
                checkRemoteFirmware();
                changed = true;
            }
            // FPV is recomputed only after both firmware checks, because its condition reads the
            // cached force update condition.
            if (changed) {
                mFpvModeChecker.refreshCondition();
                checkAutoLaunch();
            }
        }
    };

    /**
     * Only the first checker whose need flag is set is tried on each call. If that one returns
     * type 0, lower-priority checkers wait for a later call. The registration checker is never
     * tried here.
     */
    private void checkAutoLaunch() {
        if (mWifiCountryChecker.isNeedAutoLaunch()) {
            tryLauncher(mWifiCountryChecker);
        } else if (mForceUpdateChecker.isNeedAutoLaunch()) {
            tryLauncher(mForceUpdateChecker);
        } else if (mFpvModeChecker.isNeedAutoLaunch()) {
            tryLauncher(mFpvModeChecker);
        }
    }

    private final
    @NonNull
    ModelStore.RemoteCtrlListener mRemoteCtrlListener = new ModelStore.RemoteCtrlListener() {
        @Override
        public void onRemoteCtrlModelChange(@Nullable Model model) {
            // Acts only when the remote control model reference changes; the firmware check runs
            // before the auto-launch check.
            if (mRemoteCtrlModel != model) {
                mRemoteCtrlModel = model;
                checkRemoteFirmware();
                checkAutoLaunch();
            }
        }
    };

    private final
    @NonNull
    SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The preference object is updated first so refreshCondition reads the new value. The
            // need flag is then set false, so a preference change alone does not start piloting
            // through checkAutoLaunch.
            getFpvStatePreference().onPreferenceChanged(sharedPreferences, key);
            mFpvModeChecker.refreshCondition();
            mFpvModeChecker.setNeedAutoLaunch(false);
        }
    };

    public
    @Nullable
    Intent getPendingIntent() {
        // Uses conditions rather than need flags and puts registration third. The registration
        // check is recomputed here, with its side effects, only when the first two conditions are
        // false. The first checker whose condition is met wins, even if its intent is null.
        if (mWifiCountryChecker.isConditionMet()) {
            return mWifiCountryChecker.getLaunchIntent();
        } else if (mForceUpdateChecker.isConditionMet()) {
            return mForceUpdateChecker.getLaunchIntent();
        } else if (mRegistrationChecker.checkConditionMet()) {
            return mRegistrationChecker.getLaunchIntent();
        } else if (mFpvModeChecker.isConditionMet()) {
            return mFpvModeChecker.getLaunchIntent();
        }
        return null;
    }
}
