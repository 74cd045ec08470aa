package com.renrinix.freeflight.core.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;

/**
 * Connects to one discovered device through its device controller and follows the link: it
 * tells its listener when the link is being made, made or lost.
 */
public class ConnectionManager {

    private static final String TAG = "FF4.Connection";

    /**
     * What a model is connected to. A drone model is either STATE_DRONE_CONNECTED or
     * STATE_NOT_CONNECTED; a remote controller model is STATE_REMOTE_CTRL_CONNECTED on its own and
     * STATE_DRONE_CONNECTED once it is linked to a drone.
     */
    public enum ConnectionState {
        STATE_NOT_CONNECTED,
        STATE_REMOTE_CTRL_CONNECTED,
        STATE_DRONE_CONNECTED;

        public boolean isDroneConnected() {
            return this == STATE_DRONE_CONNECTED;
        }

        public boolean isRemoteCtrlConnected() {
            return this != STATE_NOT_CONNECTED;
        }
    }

    /**
     * Told about the link. Called on the main thread.
     */
    public interface Listener {
        void onConnecting(@NonNull ConnectionManager manager);

        void onConnected(@NonNull ConnectionManager manager);

        void onDisconnected(@NonNull ConnectionManager manager);
    }

    @NonNull
    private final ARDeviceController mDeviceController;
    @NonNull
    private final Listener mListener;
    private boolean mConnected;

    private final ARDeviceController.Listener mControllerListener = new ARDeviceController.Listener() {
        @Override
        public void onConnectionChanged(ARDeviceController controller, int state) {
            Log.d(TAG, getDeviceService() + " link state " + state);
            switch (state) {
                case ARDeviceController.STATE_STARTING:
                    mListener.onConnecting(ConnectionManager.this);
                    break;
                case ARDeviceController.STATE_RUNNING:
                    mConnected = true;
                    mListener.onConnected(ConnectionManager.this);
                    break;
                case ARDeviceController.STATE_STOPPED:
                    mConnected = false;
                    mListener.onDisconnected(ConnectionManager.this);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStateChanged(ARDeviceController controller, String key, Object value) {
        }
    };

    public ConnectionManager(@NonNull ARDiscoveryDeviceService service, @NonNull Listener listener) {
        mDeviceController = new ARDeviceController(service);
        mListener = listener;
        mDeviceController.addListener(mControllerListener);
    }

    public void connect() {
        mDeviceController.start();
    }

    public void disconnect() {
        mDeviceController.stop();
    }

    public boolean isConnected() {
        return mConnected;
    }

    @NonNull
    public ARDeviceController getDeviceController() {
        return mDeviceController;
    }

    @NonNull
    public ARDiscoveryDeviceService getDeviceService() {
        return mDeviceController.getDeviceService();
    }

    @NonNull
    public ARDISCOVERY_PRODUCT_ENUM getProduct() {
        return ARDiscoveryService.getProductFromProductID(getDeviceService().getProductID());
    }
}
