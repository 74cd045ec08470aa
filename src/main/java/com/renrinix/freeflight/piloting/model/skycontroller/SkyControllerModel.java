package com.renrinix.freeflight.piloting.model.skycontroller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.core.connection.ConnectionManager;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.wifi.ARWifiHelper;
import com.renrinix.freeflight.wifi.DroneConnectionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The remote controller as it reports itself: its state, the drone networks it sees and the drone
 * it is linked to. It joins, forgets and lists drones on command.
 */
public class SkyControllerModel extends Model {

    /**
     * Told when joining a secured drone needs a key the remote does not have.
     */
    public interface SecurityListener {
        void onPasswordNeeded();
    }

    /**
     * Told when the remote refused the key given for a drone.
     */
    public interface AuthFailedListener {
        void onAuthFailed(@NonNull DroneConnectionInfo device);
    }

    @NonNull
    private final ARDISCOVERY_PRODUCT_ENUM mProduct;
    @NonNull
    private final ARDeviceController mDeviceController;
    private final List<AuthFailedListener> mAuthFailedListeners = new CopyOnWriteArrayList<>();

    private boolean mConnected;
    @Nullable
    private ARDiscoveryDeviceService mConnectedDrone;
    @NonNull
    private List<DroneConnectionInfo> mDroneList = Collections.emptyList();
    @Nullable
    private String mSoftwareVersion;
    private int mBatteryLevel;
    private boolean mCalibrated = true;

    private final ARDeviceController.Listener mControllerListener = new ARDeviceController.Listener() {
        @Override
        public void onConnectionChanged(ARDeviceController controller, int state) {
            boolean connected = state == ARDeviceController.STATE_RUNNING;
            if (connected != mConnected) {
                mConnected = connected;
                if (!connected) {
                    mConnectedDrone = null;
                }
                notifyListener();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onStateChanged(ARDeviceController controller, String key, Object value) {
            switch (key) {
                case ARDeviceController.STATE_SOFTWARE_VERSION:
                    mSoftwareVersion = (String) value;
                    break;
                case ARDeviceController.STATE_BATTERY:
                    mBatteryLevel = (Integer) value;
                    break;
                case ARDeviceController.STATE_CALIBRATED:
                    mCalibrated = (Boolean) value;
                    break;
                case ARDeviceController.STATE_CONNECTED_DRONE:
                    mConnectedDrone = (ARDiscoveryDeviceService) value;
                    break;
                case ARDeviceController.STATE_WIFI_LIST:
                    mDroneList = toDroneList((List<ARDeviceController.WifiNetwork>) value);
                    break;
                case ARDeviceController.EVENT_AUTH_FAILED:
                    onAuthFailed((String) value);
                    return;
                default:
                    return;
            }
            notifyListener();
        }
    };

    public SkyControllerModel(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull ARDeviceController deviceController) {
        mProduct = product;
        mDeviceController = deviceController;
        mConnected = deviceController.getState() == ARDeviceController.STATE_RUNNING;
        deviceController.addListener(mControllerListener);
    }

    /**
     * Stops following the device controller; called when the model is replaced.
     */
    public void destroy() {
        mDeviceController.removeListener(mControllerListener);
    }

    @NonNull
    private static List<DroneConnectionInfo> toDroneList(@NonNull List<ARDeviceController.WifiNetwork> networks) {
        List<DroneConnectionInfo> list = new ArrayList<>();
        for (ARDeviceController.WifiNetwork network : networks) {
            list.add(new DroneConnectionInfo(network.ssid, network.ssid, network.secured, network.saved,
                    ARWifiHelper.getSignalLevel(network.rssi), network.connected, false));
        }
        return Collections.unmodifiableList(list);
    }

    private void onAuthFailed(@NonNull String ssid) {
        DroneConnectionInfo device = null;
        for (DroneConnectionInfo info : mDroneList) {
            if (info.getName().equals(ssid)) {
                device = info;
            }
        }
        if (device == null) {
            device = new DroneConnectionInfo(ssid, ssid, true, false, 0, false, false);
        }
        for (AuthFailedListener listener : mAuthFailedListeners) {
            listener.onAuthFailed(device);
        }
    }

    /**
     * @return STATE_NOT_CONNECTED, STATE_REMOTE_CTRL_CONNECTED, or STATE_DRONE_CONNECTED when the
     * remote is linked to a drone
     */
    @NonNull
    public ConnectionManager.ConnectionState getConnectionState() {
        if (!mConnected) {
            return ConnectionManager.ConnectionState.STATE_NOT_CONNECTED;
        }
        return mConnectedDrone != null ? ConnectionManager.ConnectionState.STATE_DRONE_CONNECTED
                : ConnectionManager.ConnectionState.STATE_REMOTE_CTRL_CONNECTED;
    }

    /**
     * @return the drone networks of the remote's last scan
     */
    @NonNull
    public List<DroneConnectionInfo> getDroneList() {
        return mDroneList;
    }

    /**
     * Joins the drone. A secured network whose key the remote does not keep asks the listener for
     * a password instead.
     */
    public void connectToDrone(@NonNull DroneConnectionInfo device, @NonNull SecurityListener securityListener) {
        if (device.isSecured() && !device.isKnown()) {
            securityListener.onPasswordNeeded();
        } else {
            connectToDrone(device, (String) null);
        }
    }

    /**
     * Joins the drone with that key, or with the key the remote keeps when it is null. A refused
     * key is reported to the AuthFailedListeners.
     */
    public void connectToDrone(@NonNull DroneConnectionInfo device, @Nullable String password) {
        device.setState(DroneConnectionInfo.STATE_CONNECTION_REQUESTED);
        mDeviceController.sendCommand(ARDeviceController.COMMAND_CONNECT_TO_DRONE, device.getName(), password);
    }

    /**
     * Makes the remote forget the drone's key, and leave it when it is the joined one.
     */
    public void forgetDrone(@NonNull DroneConnectionInfo device) {
        mDeviceController.sendCommand(ARDeviceController.COMMAND_FORGET_DRONE, device.getName());
    }

    public void requestDroneList() {
        mDeviceController.sendCommand(ARDeviceController.COMMAND_REQUEST_WIFI_LIST);
    }

    public void addAuthFailedListener(@NonNull AuthFailedListener listener) {
        if (!mAuthFailedListeners.contains(listener)) {
            mAuthFailedListeners.add(listener);
        }
    }

    public void removeAuthFailedListener(@NonNull AuthFailedListener listener) {
        mAuthFailedListeners.remove(listener);
    }

    @NonNull
    public ARDISCOVERY_PRODUCT_ENUM getProduct() {
        return mProduct;
    }

    @NonNull
    public ARDiscoveryDeviceService getDiscoveryDeviceService() {
        return mDeviceController.getDeviceService();
    }

    @Nullable
    @Override
    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public boolean isCalibrated() {
        return mCalibrated;
    }
}
