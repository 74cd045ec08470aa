/*
 * Holds one shared instance, built by create() and returned by getInstance(), which throws until
 * create() has run. The constructor only builds the managers and wires them together through
 * constructor arguments, the ModelStore, UserSettings, AcademyManager and PurchaseManager each
 * being handed to several of them; nothing runs until start(). start() and stop() switch on and
 * off the managers that have a lifecycle, plus a receiver that reacts to the USB accessory being
 * detached. The getters hand every screen the same manager objects, which is how screens share
 * state.
 */
package com.renrinix.freeflight.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.flightdirector.util.FlightDirectorRegistrationManager;
import com.renrinix.freeflight.flightplan.FlightPlanRegistrationManager;
import com.renrinix.freeflight.followme.FollowMeRegistrationManager;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.controller.video.decoder.ARStream2MediaCodecVideoDecoder;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.offer.OfferManager;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.myparrot.MyParrotManager;
import com.renrinix.freeflight.network.InternetStatusManager;
import com.renrinix.freeflight.sync.MacgyverUploadManager;
import com.renrinix.freeflight.user.UserSettings;
import com.renrinix.freeflight.util.sync.SyncRunner;

/**
 * Creates the application's managers once, the application calling {@link #create} then
 * {@link #start}, and hands them to the screens. The managers are created in an order that gives
 * each one those it needs, and started in the same order; {@link #stop} stops them in reverse.
 */
public class CoreManager {

    private static final String TAG = "CoreManager";

    /**
     * Written by create() under the class lock and read by getInstance().
     */
    private static CoreManager sInstance;

    @NonNull
    private final ApplicationManager mApplicationManager;
    @NonNull
    private final InternetStatusManager mInternetStatusManager;
    @NonNull
    private final SmartLocationManager mSmartLocationManager;
    @NonNull
    private final UserSettings mUserSettings;
    @NonNull
    private final BitmapCache mBitmapCache;
    @NonNull
    private final Context mContext;
    @NonNull
    private final ModelStore mModelStore;
    @NonNull
    private final UsbAccessoryManager mUsbAccessoryManager;
    @NonNull
    private final DeviceConnector mDeviceConnector;
    @NonNull
    private final AcademyManager mAcademyManager;
    @NonNull
    private final MyParrotManager mMyParrotManager;
    @NonNull
    private final PurchaseManager mPurchaseManager;
    @NonNull
    private final FlightPlanRegistrationManager mFlightPlanRegistrationManager;
    @NonNull
    private final FollowMeRegistrationManager mFollowMeRegistrationManager;
    @NonNull
    private final FlightDirectorRegistrationManager mFlightDirectorRegistrationManager;
    @NonNull
    private final FollowMeManager mFollowMeManager;
    private final MediaManager mMediaManager;
    @NonNull
    private final GamePadManager mGamePadManager;
    @NonNull
    private final VideoStreamingController mVideoStreamingController;
    @NonNull
    private final MacgyverUploadManager mMacgyverUploadManager;
    @NonNull
    private final OfferManager mOfferManager;
    @NonNull
    private final AutoLaunchManager mAutoLaunchManager;

    /**
     * Each USB accessory detach stops the accessory manager; the receiver is registered in start()
     * and unregistered in stop().
     */
    private final BroadcastReceiver mUsbAccessoryDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUsbAccessoryManager.stop();
        }
    };

    private CoreManager(@NonNull Context context) {
        // The lifecycle callbacks are registered on the Application, so the application context is
        // cast to it.
        mApplicationManager = new ApplicationManager((Application) context.getApplicationContext());
        mInternetStatusManager = new InternetStatusManager(context);
        mSmartLocationManager = new SmartLocationManager(context);
        mUserSettings = new UserSettings(context);
        mBitmapCache = new BitmapCache(context);
        // The context given, kept for the system service lookup and the receiver registration in
        // start() and stop().
        mContext = context;
        mModelStore = new ModelStore();
        mUsbAccessoryManager = new UsbAccessoryManager();
        // Each manager is created after those it takes: ModelStore and UserSettings before
        // DeviceConnector, AcademyManager before the managers that take it, PurchaseManager before
        // the three registration managers.
        mDeviceConnector = new DeviceConnector(context, mModelStore, mUserSettings);
        mAcademyManager = new AcademyManager(context, mUserSettings, mInternetStatusManager);
        mMyParrotManager = new MyParrotManager(context, mAcademyManager);
        mPurchaseManager = new PurchaseManager(context);
        mFlightPlanRegistrationManager = new FlightPlanRegistrationManager(context, mModelStore, mPurchaseManager, mAcademyManager);
        mFollowMeRegistrationManager = new FollowMeRegistrationManager(context, mModelStore, mPurchaseManager, mAcademyManager);
        mFlightDirectorRegistrationManager = new FlightDirectorRegistrationManager(context, mModelStore, mPurchaseManager, mAcademyManager);
        mFollowMeManager = new FollowMeManager(context, mModelStore);
        mMediaManager = new MediaManager(context);
        // GamePadManager takes only the ModelStore; the same object is later handed to
        // AutoLaunchManager.
        mGamePadManager = new GamePadManager(mModelStore);
        // The video controller exists before it is set as the decoder's listener below.
        mVideoStreamingController = new VideoStreamingController();
        // The drone's stream decoder hands its pictures to the controller.
        ARStream2MediaCodecVideoDecoder.setListener(mVideoStreamingController);
        SyncRunner.setUp(context);
        // The upload manager and AutoLaunchManager are both given the same SmartLocationManager
        // instance.
        mMacgyverUploadManager = new MacgyverUploadManager(context, mSmartLocationManager);
        mOfferManager = new OfferManager(context);
        // Created last because it takes nine of the objects above, ApplicationManager included.
        mAutoLaunchManager = new AutoLaunchManager(mApplicationManager, context, mUserSettings, mSmartLocationManager,
                mMyParrotManager, mAcademyManager, mDeviceConnector, mModelStore, mGamePadManager);
    }

    /**
     * Creates the instance for the application that starts; the application calls it once.
     */
    public static synchronized void create(@NonNull Context context) {
        // Synchronized, so two concurrent calls build their instances one after the other and the
        // last one stays.
        sInstance = new CoreManager(context);
    }

    @NonNull
    public static CoreManager getInstance() {
        // Calling a getter before create() fails here at once instead of handing null to the
        // caller.
        if (sInstance == null) {
            throw new IllegalStateException("CoreManager.create has not been called");
        }
        return sInstance;
    }

    public void start() {
        Log.d(TAG, "start");
        // ApplicationManager starts first, so activity tracking is on before the others start, and
        // AutoLaunchManager, which takes it, starts last.
        mApplicationManager.start();
        mInternetStatusManager.start();
        // The remote controller is reached through the USB accessory mux, so it is opened before
        // discovery starts when the remote is plugged in already; else the home screen opens it
        // when the remote attaches. Unplugging the remote closes it.
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // getAccessoryList() returns null when no accessory is attached, and a null UsbManager
        // also skips the mux.
        if (usbManager != null && usbManager.getAccessoryList() != null) {
            mUsbAccessoryManager.startMux(mContext);
        }
        // Registered after the optional mux start; each detach broadcast from here on stops the
        // accessory manager.
        mContext.registerReceiver(mUsbAccessoryDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        // The connector, academy, purchase and upload managers all start before AutoLaunchManager,
        // which was built on the connector and academy manager.
        mDeviceConnector.start();
        mAcademyManager.start();
        mPurchaseManager.start();
        mMacgyverUploadManager.start();
        mAutoLaunchManager.start();
    }

    public void stop() {
        Log.d(TAG, "stop");
        // Purchases stop first, and AutoLaunchManager stops before the connector and academy
        // manager it was given, so it stops ahead of what it uses.
        mPurchaseManager.stop();
        mAutoLaunchManager.stop();
        mMacgyverUploadManager.stop();
        mDeviceConnector.stop();
        // The receiver goes before the accessory manager is stopped, so no detach broadcast
        // reaches it while it is being shut down.
        mContext.unregisterReceiver(mUsbAccessoryDetachedReceiver);
        mUsbAccessoryManager.stop();
        mAcademyManager.stop();
        mInternetStatusManager.stop();
        // ApplicationManager stops last, undoing the first step of start().
        mApplicationManager.stop();
    }

    /**
     * Each getter returns the object built in the constructor, so every caller shares the same
     * manager for the instance's lifetime.
     */
    @NonNull
    public ApplicationManager getApplicationManager() {
        return mApplicationManager;
    }

    @NonNull
    public InternetStatusManager getInternetStatusManager() {
        return mInternetStatusManager;
    }

    @NonNull
    public SmartLocationManager getSmartLocationManager() {
        return mSmartLocationManager;
    }

    @NonNull
    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    @NonNull
    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    @NonNull
    public ModelStore getModelStore() {
        return mModelStore;
    }

    @NonNull
    public UsbAccessoryManager getUsbAccessoryManager() {
        return mUsbAccessoryManager;
    }

    @NonNull
    public DeviceConnector getDeviceConnector() {
        return mDeviceConnector;
    }

    @NonNull
    public AcademyManager getAcademyManager() {
        return mAcademyManager;
    }

    @NonNull
    public MyParrotManager getMyParrotManager() {
        return mMyParrotManager;
    }

    @NonNull
    public PurchaseManager getPurchaseManager() {
        return mPurchaseManager;
    }

    @NonNull
    public FlightPlanRegistrationManager getFlightPlanRegistrationManager() {
        return mFlightPlanRegistrationManager;
    }

    @NonNull
    public FollowMeRegistrationManager getFollowMeRegistrationManager() {
        return mFollowMeRegistrationManager;
    }

    @NonNull
    public FlightDirectorRegistrationManager getFlightDirectorRegistrationManager() {
        return mFlightDirectorRegistrationManager;
    }

    @NonNull
    public FollowMeManager getFollowMeManager() {
        return mFollowMeManager;
    }

    @NonNull
    public MediaManager getMediaManager() {
        return mMediaManager;
    }

    @NonNull
    public OfferManager getOfferManager() {
        return mOfferManager;
    }

    @NonNull
    public AutoLaunchManager getAutoLaunchManager() {
        return mAutoLaunchManager;
    }

    @NonNull
    public GamePadManager getGamePadManager() {
        return mGamePadManager;
    }

    @NonNull
    public VideoStreamingController getVideoStreamingController() {
        return mVideoStreamingController;
    }
}
