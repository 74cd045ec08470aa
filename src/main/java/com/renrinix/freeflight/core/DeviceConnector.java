/*
 * Finds the remote controller and the drone in each discovery update and keeps at most one
 * connection to each, through a ConnectionManager per device. A drone is connected directly only
 * when discovery shows no remote controller. Otherwise the remote controller's own
 * STATE_CONNECTED_DRONE state tells which drone to connect or drop. Connection callbacks and
 * device-controller states update shared flags, names and serials. Every change ends in
 * notifyListeners, which recomputes both device states from those flags, the open connections and
 * the UserSettings. start() must run first, because no state leaves 0 until discovery has answered
 * once.
 */
package com.renrinix.freeflight.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.core.connection.ConnectionManager;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.user.UserDrone;
import com.renrinix.freeflight.user.UserProduct;
import com.renrinix.freeflight.user.UserRemoteCtrl;
import com.renrinix.freeflight.user.UserSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the remote controller and the drone through discovery, connects to them, and tells its
 * listeners the state of each: 0 unknown (before discovery answers), 1 none, 2 known but not
 * connected, 4 connecting, 5 connected. A drone is reached through the remote controller, or
 * directly when discovery finds it. The ModelStore gets each device controller, and the
 * UserSettings each product that connects. Listeners are told the current states as soon as they
 * register, then on the main thread at each change.
 */
public class DeviceConnector {

    private static final String TAG = "FF4.DeviceConnector";

    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_NONE = 1;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONNECTED = 5;

    /**
     * Told the states of the drone and of the remote controller, with the products they are.
     */
    public interface IListener {
        void onStateChanged(int newDeviceState, @Nullable UserDrone newUserDrone,
                            int newRemoteCtrlState, @Nullable UserRemoteCtrl newUserRemoteCtrl);
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final ModelStore mModelStore;
    @NonNull
    private final UserSettings mUserSettings;
    private final CopyOnWriteArrayList<IListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Set in onDevicesDiscovered and cleared only by mRemoteCtrlConnectionListener.onDisconnected,
     * so it can stay non-null for a while after disconnect() is called.
     */
    @Nullable
    private ConnectionManager mRemoteCtrlConnection;
    @Nullable
    private ConnectionManager mDroneConnection;
    private boolean mStarted;
    /**
     * Stays false until the first discovery update, and until then both getDeviceState and
     * getRemoteCtrlState return STATE_UNKNOWN.
     */
    private boolean mDiscovered;
    /**
     * Reset on each new drone connection. Until the drone sends STATE_ALL_STATES_SENT, an open
     * drone connection reports STATE_CONNECTING, not STATE_CONNECTED.
     */
    private boolean mDroneStatesReceived;
    private boolean mRemoteCtrlStatesReceived;
    /**
     * True while the remote controller reports a non-null STATE_CONNECTING_DRONE value.
     * getDeviceState then reports STATE_CONNECTING even though no drone connection exists here
     * yet.
     */
    private boolean mRemoteCtrlConnectingDrone;
    @Nullable
    private String mDroneName;
    @Nullable
    private String mDroneSerial;
    @Nullable
    private String mRemoteCtrlName;
    @Nullable
    private String mRemoteCtrlSerial;
    /**
     * Kept after the remote controller disconnects, but getUserRemoteCtrl hides it whenever
     * mRemoteCtrlConnection is null.
     */
    @Nullable
    private UserRemoteCtrl mUserRemoteCtrl;

    private final ARDiscoveryService.Listener mDiscoveryListener = new ARDiscoveryService.Listener() {
        @Override
        public void onServicesDevicesListUpdated() {
            // Each update passes the full current list of services, and onDevicesDiscovered
            // compares it with the open connections rather than with the previous list.
            onDevicesDiscovered(ARDiscoveryService.getDeviceServicesArray(mContext));
        }
    };

    private final ConnectionManager.Listener mRemoteCtrlConnectionListener = new ConnectionManager.Listener() {
        @Override
        public void onConnecting(@NonNull ConnectionManager manager) {
            notifyListeners();
        }

        @Override
        public void onConnected(@NonNull ConnectionManager manager) {
            // Gives the ModelStore the remote controller's product and device controller once the
            // link is up.
            mModelStore.onRemoteCtrlController(manager.getProduct(), manager.getDeviceController());
            notifyListeners();
        }

        @Override
        public void onDisconnected(@NonNull ConnectionManager manager) {
            // The identity check drops callbacks from a manager that has already been replaced or
            // cleared.
            if (manager == mRemoteCtrlConnection) {
                Log.i(TAG, "remote controller lost");
                mRemoteCtrlConnection = null;
                mRemoteCtrlStatesReceived = false;
                mRemoteCtrlConnectingDrone = false;
                mModelStore.onRemoteCtrlController(null, null);
                // A drone reached through this remote controller cannot outlive it, so the drone
                // connection is closed too.
                disconnectDrone();
                notifyListeners();
            }
        }
    };

    private final ARDeviceController.Listener mRemoteCtrlStateListener = new ARDeviceController.Listener() {
        @Override
        public void onConnectionChanged(ARDeviceController controller, int state) {
        }

        @Override
        public void onStateChanged(ARDeviceController controller, String key, Object value) {
            switch (key) {
                case ARDeviceController.STATE_NAME:
                    mRemoteCtrlName = (String) value;
                    updateUserRemoteCtrl();
                    break;
                case ARDeviceController.STATE_SERIAL:
                    mRemoteCtrlSerial = (String) value;
                    updateUserRemoteCtrl();
                    break;
                case ARDeviceController.STATE_ALL_STATES_SENT:
                    mRemoteCtrlStatesReceived = true;
                    notifyListeners();
                    break;
                case ARDeviceController.STATE_CONNECTING_DRONE:
                    // Any non-null value means the remote controller is busy connecting a drone,
                    // and null means it has stopped.
                    mRemoteCtrlConnectingDrone = value != null;
                    notifyListeners();
                    break;
                case ARDeviceController.STATE_CONNECTED_DRONE:
                    if (value != null) {
                        // The value is the drone's discovery service. connectDrone ignores it when
                        // that same service is already connected.
                        connectDrone((ARDiscoveryDeviceService) value);
                    } else {
                        disconnectDrone();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final ConnectionManager.Listener mDroneConnectionListener = new ConnectionManager.Listener() {
        @Override
        public void onConnecting(@NonNull ConnectionManager manager) {
            notifyListeners();
        }

        @Override
        public void onConnected(@NonNull ConnectionManager manager) {
            // the drone's flight logs go to the academy
            CoreManager.getInstance().getAcademyManager().startPudDownload(manager.getDeviceService());
            // Leaves the reported state at STATE_CONNECTING until mDroneStatesReceived is also
            // true, because getDeviceState requires both.
            notifyListeners();
        }

        @Override
        public void onDisconnected(@NonNull ConnectionManager manager) {
            if (manager == mDroneConnection) {
                Log.i(TAG, "drone lost");
                CoreManager.getInstance().getAcademyManager().stopPudDownload();
                // Removes mDroneStateListener from the lost controller, and clears the connection
                // and its states-received flag so the next drone starts fresh.
                manager.getDeviceController().removeListener(mDroneStateListener);
                mDroneConnection = null;
                mDroneStatesReceived = false;
                notifyListeners();
            }
        }
    };

    private final ARDeviceController.Listener mDroneStateListener = new ARDeviceController.Listener() {
        @Override
        public void onConnectionChanged(ARDeviceController controller, int state) {
        }

        @Override
        public void onStateChanged(ARDeviceController controller, String key, Object value) {
            switch (key) {
                case ARDeviceController.STATE_NAME:
                    mDroneName = (String) value;
                    // updateUserDrone records the drone only after both the name and the serial
                    // are known.
                    updateUserDrone(controller);
                    break;
                case ARDeviceController.STATE_SERIAL:
                    mDroneSerial = (String) value;
                    updateUserDrone(controller);
                    break;
                case ARDeviceController.STATE_ALL_STATES_SENT:
                    mDroneStatesReceived = true;
                    notifyListeners();
                    break;
                default:
                    break;
            }
        }
    };

    public DeviceConnector(@NonNull Context context, @NonNull ModelStore modelStore, @NonNull UserSettings userSettings) {
        // Keeps the application context when there is one and falls back to the given context when
        // getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mModelStore = modelStore;
        mUserSettings = userSettings;
    }

    /**
     * Starts discovery; the devices it finds are connected.
     */
    public void start() {
        // mStarted makes repeated start calls register the discovery listener only once.
        if (!mStarted) {
            mStarted = true;
            ARDiscoveryService.start(mContext, mDiscoveryListener);
        }
    }

    /**
     * Stops discovery and disconnects from every device.
     */
    public void stop() {
        if (mStarted) {
            mStarted = false;
            ARDiscoveryService.stop(mDiscoveryListener);
            // The drone is disconnected first. The remote controller's onDisconnected also calls
            // disconnectDrone, and that second call only calls disconnect() again on the same
            // connection if it is still set.
            disconnectDrone();
            if (mRemoteCtrlConnection != null) {
                mRemoteCtrlConnection.disconnect();
            }
        }
    }

    public void registerListener(@NonNull IListener listener) {
        // addIfAbsent returns false for a listener already registered, so only a new listener gets
        // the immediate call with the current states.
        if (mListeners.addIfAbsent(listener)) {
            listener.onStateChanged(getDeviceState(), getUserDrone(), getRemoteCtrlState(), getUserRemoteCtrl());
        }
    }

    public void unregisterListener(@NonNull IListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return the state of the drone: 0, 1, 2, 4 or 5
     */
    public int getDeviceState() {
        if (!mDiscovered) {
            return STATE_UNKNOWN;
        }
        if (mDroneConnection != null) {
            // With an open drone connection the state is 5 only when the link is up and all states
            // have arrived. For example, a link that is up before STATE_ALL_STATES_SENT gives 4.
            return mDroneConnection.isConnected() && mDroneStatesReceived ? STATE_CONNECTED : STATE_CONNECTING;
        }
        if (mRemoteCtrlConnectingDrone) {
            return STATE_CONNECTING;
        }
        // With no drone activity, the state is 2 when UserSettings still names a current known
        // drone, and 1 otherwise.
        return getLastUserDrone() != null ? STATE_DISCONNECTED : STATE_NONE;
    }

    /**
     * @return the state of the remote controller: 0, 1, 2, 4 or 5
     */
    public int getRemoteCtrlState() {
        if (!mDiscovered) {
            return STATE_UNKNOWN;
        }
        if (mRemoteCtrlConnection != null) {
            return mRemoteCtrlConnection.isConnected() && mRemoteCtrlStatesReceived ? STATE_CONNECTED : STATE_CONNECTING;
        }
        // With no remote controller connection, the state is 1 when no remote controller was ever
        // recorded in UserSettings, and 2 otherwise.
        return mUserSettings.getKnownRemoteCtrls().isEmpty() ? STATE_NONE : STATE_DISCONNECTED;
    }

    /**
     * @return the drone connected, or else the last one that connected, or null
     */
    @Nullable
    public UserDrone getUserDrone() {
        // This does not check the connection, so a drone that is no longer connected is still
        // returned while UserSettings names it as current.
        return getLastUserDrone();
    }

    @Nullable
    public UserRemoteCtrl getUserRemoteCtrl() {
        return mRemoteCtrlConnection != null ? mUserRemoteCtrl : null;
    }

    /**
     * Asks Android to join the Wi-Fi network with that SSID, written in double quotes. An unknown
     * network is added as an open one.
     *
     * @return whether Android accepted the request
     */
    public boolean connectToSsid(@NonNull String quotedSsid) {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager == null) {
            return false;
        }
        // An SSID the phone already knows reuses its saved network id, and only an unknown one is
        // added as an open network (KeyMgmt.NONE).
        int networkId = findNetworkId(wifiManager, quotedSsid);
        if (networkId == -1) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quotedSsid;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = wifiManager.addNetwork(configuration);
        }
        // addNetwork returns -1 on failure, and the short-circuit then skips enableNetwork.
        // Passing true asks Android to join this network in preference to the others.
        boolean result = networkId != -1 && wifiManager.enableNetwork(networkId, true);
        Log.i(TAG, "connect to " + quotedSsid + ": " + result);
        return result;
    }

    /**
     * Removes the network with that SSID, written in double quotes, from the phone's networks.
     */
    public void forgetNetwork(@NonNull String quotedSsid) {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager != null) {
            int networkId = findNetworkId(wifiManager, quotedSsid);
            if (networkId != -1) {
                wifiManager.removeNetwork(networkId);
                // saveConfiguration persists the removal in the phone's stored network list.
                wifiManager.saveConfiguration();
            }
        }
    }

    @Nullable
    private WifiManager getWifiManager() {
        return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    private static int findNetworkId(@NonNull WifiManager wifiManager, @NonNull String quotedSsid) {
        // getConfiguredNetworks can return null, which is handled the same as an empty list and
        // gives -1.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                // Saved SSIDs are held with their surrounding double quotes, so the quoted form
                // must be passed. For example, "\"Net\"" matches a saved network named Net, but
                // "Net" does not.
                if (quotedSsid.equals(configuration.SSID)) {
                    return configuration.networkId;
                }
            }
        }
        return -1;
    }

    private void onDevicesDiscovered(@NonNull List<ARDiscoveryDeviceService> services) {
        mDiscovered = true;
        ARDiscoveryDeviceService remoteCtrl = null;
        ARDiscoveryDeviceService drone = null;
        // Keeps only the first remote controller and the first other device in the list. Any
        // further services of either kind are ignored.
        for (ARDiscoveryDeviceService service : services) {
            if (isRemoteCtrl(ARDiscoveryService.getProductFromProductID(service.getProductID()))) {
                remoteCtrl = remoteCtrl != null ? remoteCtrl : service;
            } else {
                drone = drone != null ? drone : service;
            }
        }
        // The open remote controller connection is dropped when its service is not the one found
        // now, including when no remote controller is found at all (remoteCtrl null, so equals is
        // false).
        if (mRemoteCtrlConnection != null && !mRemoteCtrlConnection.getDeviceService().equals(remoteCtrl)) {
            mRemoteCtrlConnection.disconnect();
        }
        // A new remote controller connection starts only while mRemoteCtrlConnection is null.
        // After the disconnect above, a replacement is picked up only once onDisconnected has
        // cleared the field.
        if (remoteCtrl != null && mRemoteCtrlConnection == null) {
            Log.i(TAG, "connecting to remote controller " + remoteCtrl);
            mRemoteCtrlConnection = new ConnectionManager(remoteCtrl, mRemoteCtrlConnectionListener);
            // The state listener is added before connect() so the name, serial and drone states
            // sent on connection are not missed.
            mRemoteCtrlConnection.getDeviceController().addListener(mRemoteCtrlStateListener);
            mRemoteCtrlConnection.connect();
        } else if (remoteCtrl == null && drone != null && mDroneConnection == null) {
            connectDrone(drone);
        }
        notifyListeners();
    }

    private static boolean isRemoteCtrl(@NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        return product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER
                || product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2
                || product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2P
                || product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_NG;
    }

    private void connectDrone(@NonNull ARDiscoveryDeviceService service) {
        if (mDroneConnection != null) {
            // Reconnecting the same service is a no-op, while a different service closes the
            // current drone connection before the new one opens.
            if (mDroneConnection.getDeviceService().equals(service)) {
                return;
            }
            disconnectDrone();
        }
        Log.i(TAG, "connecting to drone " + service);
        mDroneStatesReceived = false;
        // The name is seeded from discovery and the serial is cleared, so updateUserDrone waits
        // for the drone's own STATE_SERIAL before recording it.
        mDroneName = service.getName();
        mDroneSerial = null;
        ConnectionManager connection = new ConnectionManager(service, mDroneConnectionListener);
        mDroneConnection = connection;
        // The model hears the drone's states first, so it holds them all when the connected state is told.
        mModelStore.onDroneController(connection.getProduct(), service.getName(), connection.getDeviceController());
        connection.getDeviceController().addListener(mDroneStateListener);
        connection.connect();
        notifyListeners();
    }

    private void disconnectDrone() {
        if (mDroneConnection != null) {
            mDroneConnection.disconnect();
        }
    }

    private void updateUserDrone(@NonNull ARDeviceController controller) {
        // Both values are required. For example, a name from discovery with a serial still null
        // records nothing and notifies nobody.
        if (mDroneSerial != null && mDroneName != null) {
            ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(
                    controller.getDeviceService().getProductID());
            mUserSettings.addKnownDrone(mDroneSerial, product, mDroneName);
            notifyListeners();
        }
    }

    private void updateUserRemoteCtrl() {
        // The product comes from the open remote controller connection, so nothing is recorded
        // once that connection is gone.
        if (mRemoteCtrlSerial != null && mRemoteCtrlName != null && mRemoteCtrlConnection != null) {
            // The returned record becomes the product that getUserRemoteCtrl reports while
            // connected.
            mUserRemoteCtrl = mUserSettings.addKnownRemoteCtrl(mRemoteCtrlSerial, mRemoteCtrlConnection.getProduct(),
                    mRemoteCtrlName);
            notifyListeners();
        }
    }

    @Nullable
    private UserDrone getLastUserDrone() {
        // The drone is found by matching the current drone id from UserSettings against the known
        // drones' uids, and the result is null when there is no id or no match.
        String currentDroneId = mUserSettings.getCurrentDroneId();
        if (currentDroneId != null) {
            for (UserProduct drone : mUserSettings.getKnownDrones()) {
                if (drone.getUid().equals(currentDroneId)) {
                    return (UserDrone) drone;
                }
            }
        }
        return null;
    }

    private void notifyListeners() {
        // The states and products are computed once and the same snapshot goes to every listener.
        // CopyOnWriteArrayList lets a listener unregister during the loop without breaking the
        // iteration.
        int deviceState = getDeviceState();
        UserDrone userDrone = getUserDrone();
        int remoteCtrlState = getRemoteCtrlState();
        UserRemoteCtrl userRemoteCtrl = getUserRemoteCtrl();
        for (IListener listener : mListeners) {
            listener.onStateChanged(deviceState, userDrone, remoteCtrlState, userRemoteCtrl);
        }
    }
}
