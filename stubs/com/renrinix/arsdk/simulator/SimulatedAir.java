package com.renrinix.arsdk.simulator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the world around the phone: the simulated remote controller on its USB cable, which
 * the phone reaches once it opens the USB accessory mux, and the simulated drones in Wi-Fi range.
 * The remote knows the key of the first drone and joins it once plugged. Keys: "Bebop2-Thermal"
 * thermal2018, "Bebop2-Workshop" workshop42, "Chimera-Survey" survey2018, "Disco-Field" open.
 */
public class SimulatedAir {

    /** Told, on the main thread, when the devices the phone reaches change. */
    public interface Listener {
        void onReachableDevicesChanged();
    }

    private static SimulatedAir sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final List<SimulatedDrone> mDrones = new ArrayList<>();
    private final SimulatedSkyController mSkyController;
    private boolean mUsbAccessoryPlugged;
    private final Context mApplication;

    private SimulatedAir(Context context) {
        mApplication = context;
        File storage = new File(context.getFilesDir(), "simulated_drones");
        mDrones.add(new SimulatedDrone("Bebop2-Thermal", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                "PI040416AA7K000101", "thermal2018", -42, true, new File(storage, "thermal")));
        mDrones.add(new SimulatedDrone("Bebop2-Workshop", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                "PI040416AA7K000202", "workshop42", -67, false, new File(storage, "workshop")));
        mDrones.add(new SimulatedDrone("Disco-Field", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
                "PI040409AA7K000303", null, -78, false, new File(storage, "field")));
        mDrones.add(new SimulatedDrone("Chimera-Survey", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_CHIMERA,
                "PI040422AA7K000404", "survey2018", -71, false, new File(storage, "survey")));
        mSkyController = new SimulatedSkyController(this, "SkyController2-0101", "PI040418AB8K000101",
                new File(storage, "skycontroller"));
        mSkyController.saveKey(mDrones.get(0), "thermal2018");
    }

    /**
     * @return the world of this application; another application (a new process) gets a new one
     */
    public static synchronized SimulatedAir getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new SimulatedAir(application);
        }
        return sInstance;
    }

    /** Puts back a new world, as after switching every device off and on. */
    public static synchronized void reset() {
        sInstance = null;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public boolean isUsbAccessoryPlugged() {
        return mUsbAccessoryPlugged;
    }

    public void setUsbAccessoryPlugged(final boolean plugged) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mUsbAccessoryPlugged != plugged) {
                    mUsbAccessoryPlugged = plugged;
                    mSkyController.onPlugged(plugged);
                    for (Listener listener : mListeners) {
                        listener.onReachableDevicesChanged();
                    }
                }
            }
        });
    }

    /**
     * Restarts the remote controller or its drone, as after a firmware update: it installs the
     * firmware sent to its storage and comes back running it.
     */
    public void restart(final SimulatedDevice device, final File firmware) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSkyController.restart(device, firmware);
            }
        });
    }

    /** @return the devices the phone reaches itself: the remote controller while plugged */
    public List<ARDiscoveryDeviceService> getReachableDevices() {
        return mUsbAccessoryPlugged ? Collections.singletonList(mSkyController.getService())
                : Collections.<ARDiscoveryDeviceService>emptyList();
    }

    public List<SimulatedDrone> getDronesInRange() {
        return new ArrayList<>(mDrones);
    }

    /** @return the drone whose network has that name, or null */
    public SimulatedDrone findDrone(String ssid) {
        for (SimulatedDrone drone : mDrones) {
            if (drone.getName().equals(ssid)) {
                return drone;
            }
        }
        return null;
    }
}
