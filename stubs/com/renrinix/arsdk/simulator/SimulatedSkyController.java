package com.renrinix.arsdk.simulator;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in device: a simulated remote controller on the phone's USB cable. It sees the drones'
 * Wi-Fi networks, keeps the keys of those it joined, joins one on command (refusing a wrong key)
 * and, once plugged, joins again the last drone it knows.
 */
public class SimulatedSkyController extends SimulatedDevice {

    private static final int CONNECTION_DELAY_MS = 300;
    private static final int RESTART_MS = 2000;

    private final SimulatedAir mAir;
    private final File mStorageDir;
    private final Map<SimulatedDrone, String> mSavedKeys = new HashMap<>();
    private SimulatedDrone mLastDrone;
    private SimulatedDrone mConnectedDrone;

    SimulatedSkyController(SimulatedAir air, String name, String serial, File storageDir) {
        super(name, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2);
        mAir = air;
        mStorageDir = storageDir;
        setState(ARDeviceController.STATE_BATTERY, 85);
        setState(ARDeviceController.STATE_SOFTWARE_VERSION, "1.0.9");
        setState(ARDeviceController.STATE_HARDWARE_VERSION, "HW_02");
        setState(ARDeviceController.STATE_SERIAL, serial);
        setState(ARDeviceController.STATE_CALIBRATED, true);
        setState(ARDeviceController.STATE_CONNECTED_DRONE, null);
        setState(ARDeviceController.STATE_CONNECTING_DRONE, null);
        setState(ARDeviceController.STATE_WIFI_LIST, new ArrayList<ARDeviceController.WifiNetwork>());
    }

    /** Remembers a drone's key, as after an earlier pairing. */
    void saveKey(SimulatedDrone drone, String key) {
        mSavedKeys.put(drone, key);
        mLastDrone = drone;
    }

    @Override
    protected boolean isReachable() {
        return mAir.isUsbAccessoryPlugged();
    }

    @Override
    public File getStorageDir() {
        return mStorageDir;
    }

    /**
     * Restarts this remote, or the drone it joined, to install the firmware sent to its storage:
     * the device drops out of reach, takes the new version and is joined again.
     */
    void restart(final SimulatedDevice device, final File firmware) {
        if (device == this) {
            mAir.setUsbAccessoryPlugged(false);
        } else {
            disconnectDrone();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                device.installFirmware(firmware);
                if (device == SimulatedSkyController.this) {
                    mAir.setUsbAccessoryPlugged(true);
                } else {
                    connect(device.getName(), mSavedKeys.get(device));
                }
            }
        }, RESTART_MS);
    }

    /** Called by the air when the cable is plugged or unplugged. */
    void onPlugged(boolean plugged) {
        if (plugged) {
            scan();
            if (mLastDrone != null && mConnectedDrone == null) {
                connect(mLastDrone.getName(), mSavedKeys.get(mLastDrone));
            }
        } else {
            disconnectDrone();
            dropLinks();
        }
    }

    @Override
    public void onCommand(String command, Object[] args) {
        switch (command) {
            case ARDeviceController.COMMAND_REQUEST_WIFI_LIST:
                scan();
                break;
            case ARDeviceController.COMMAND_CONNECT_TO_DRONE:
                String ssid = (String) args[0];
                String key = args.length > 1 ? (String) args[1] : null;
                connect(ssid, key != null ? key : mSavedKeys.get(mAir.findDrone(ssid)));
                break;
            case ARDeviceController.COMMAND_FORGET_DRONE:
                forget((String) args[0]);
                break;
            default:
                break;
        }
    }

    /** Lists the networks in reach, strongest first, with whether a key is saved and which is joined. */
    private void scan() {
        List<ARDeviceController.WifiNetwork> networks = new ArrayList<>();
        for (SimulatedDrone drone : mAir.getDronesInRange()) {
            networks.add(new ARDeviceController.WifiNetwork(drone.getName(),
                    ARDiscoveryService.getProductID(drone.getProduct()), drone.getRssi(), drone.isSecured(),
                    mSavedKeys.containsKey(drone), drone == mConnectedDrone));
        }
        setState(ARDeviceController.STATE_WIFI_LIST, networks);
    }

    private void connect(final String ssid, final String key) {
        final SimulatedDrone drone = mAir.findDrone(ssid);
        if (drone == null || drone == mConnectedDrone) {
            return;
        }
        setState(ARDeviceController.STATE_CONNECTING_DRONE, ssid);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!drone.acceptsKey(key)) {
                    setState(ARDeviceController.STATE_CONNECTING_DRONE, null);
                    mSavedKeys.remove(drone);
                    fireEvent(ARDeviceController.EVENT_AUTH_FAILED, ssid);
                    scan();
                    return;
                }
                disconnectDrone();
                mSavedKeys.put(drone, key);
                mLastDrone = drone;
                mConnectedDrone = drone;
                drone.setLinked(true);
                setState(ARDeviceController.STATE_CONNECTED_DRONE, drone.getService());
                setState(ARDeviceController.STATE_CONNECTING_DRONE, null);
                scan();
            }
        }, CONNECTION_DELAY_MS);
    }

    private void forget(String ssid) {
        SimulatedDrone drone = mAir.findDrone(ssid);
        mSavedKeys.remove(drone);
        if (drone == mLastDrone) {
            mLastDrone = null;
        }
        if (drone != null && drone == mConnectedDrone) {
            disconnectDrone();
        }
        scan();
    }

    private void disconnectDrone() {
        if (mConnectedDrone != null) {
            SimulatedDrone drone = mConnectedDrone;
            mConnectedDrone = null;
            drone.setLinked(false);
            setState(ARDeviceController.STATE_CONNECTED_DRONE, null);
        }
    }
}
