package com.renrinix.arsdk.simulator;

import android.os.Handler;
import android.os.Looper;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in device: the common part of the simulated drones and remote controller. It keeps its
 * states by key, tells the attached device controllers of each change, and acts on commands. All
 * of it runs on the main thread.
 */
public abstract class SimulatedDevice {

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> mStates = new LinkedHashMap<>();
    private final List<ARDeviceController> mControllers = new ArrayList<>();
    private final ARDISCOVERY_PRODUCT_ENUM mProduct;
    private final ARDiscoveryDeviceService mService;

    protected SimulatedDevice(String name, ARDISCOVERY_PRODUCT_ENUM product) {
        mProduct = product;
        mService = new ARDiscoveryDeviceService(name, this, ARDiscoveryService.getProductID(product));
        mStates.put(ARDeviceController.STATE_NAME, name);
    }

    public ARDISCOVERY_PRODUCT_ENUM getProduct() {
        return mProduct;
    }

    /** @return how discovery and remotes describe this device */
    public ARDiscoveryDeviceService getService() {
        return mService;
    }

    public String getName() {
        return (String) mStates.get(ARDeviceController.STATE_NAME);
    }

    /** @return whether a device controller can reach the device now */
    protected abstract boolean isReachable();

    /** @return the folder that stands for the device's storage, which its FTP server reaches */
    public abstract File getStorageDir();

    /** Takes the version on the first line of a firmware sent to the device; the file is then gone. */
    void installFirmware(File firmware) {
        try (BufferedReader reader = new BufferedReader(new FileReader(firmware))) {
            setState(ARDeviceController.STATE_SOFTWARE_VERSION, reader.readLine());
        } catch (IOException e) {
            // no firmware: the device keeps its version
        }
        firmware.delete();
    }

    /** Acts on one command sent by a device controller. */
    public abstract void onCommand(String command, Object[] args);

    public synchronized Map<String, Object> getStates() {
        return new LinkedHashMap<>(mStates);
    }

    public synchronized Object getState(String key) {
        return mStates.get(key);
    }

    /** Links a controller; refused when the device is out of reach. */
    public boolean attach(ARDeviceController controller) {
        if (!isReachable()) {
            return false;
        }
        if (!mControllers.contains(controller)) {
            mControllers.add(controller);
        }
        return true;
    }

    public void detach(ARDeviceController controller) {
        mControllers.remove(controller);
    }

    /** Drops every controller, as when the radio link breaks. */
    protected void dropLinks() {
        for (ARDeviceController controller : new ArrayList<>(mControllers)) {
            controller.onLinkLost();
        }
    }

    /** Changes a state and tells the controllers when the value differs. */
    protected void setState(String key, Object value) {
        synchronized (this) {
            if (mStates.containsKey(key) && Objects.deepEquals(mStates.get(key), value)) {
                return;
            }
            mStates.put(key, value);
        }
        fireEvent(key, value);
    }

    /** @return whether a device controller is linked to the device */
    protected boolean hasControllers() {
        return !mControllers.isEmpty();
    }

    /** Sends one frame of the device's video stream (I420, with its user data or null) to the controllers. */
    protected void sendVideoFrame(byte[] i420, int width, int height, long timestampUs, byte[] userData) {
        for (ARDeviceController controller : new ArrayList<>(mControllers)) {
            controller.onVideoFrame(i420, width, height, timestampUs, userData);
        }
    }

    /** Sends the metadata of a new video stream session to the controllers. */
    protected void sendSessionMetadata(Map<String, String> metadata) {
        for (ARDeviceController controller : new ArrayList<>(mControllers)) {
            controller.onSessionMetadata(metadata);
        }
    }

    /** Tells the controllers of a one-time event, even when it repeats. */
    protected void fireEvent(String key, Object value) {
        for (ARDeviceController controller : new ArrayList<>(mControllers)) {
            controller.notifyState(key, value);
        }
    }
}
