package com.renrinix.freeflight.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Comparator;
import java.util.List;

/**
 * A source of drone networks for the Wi-Fi list, with the order they are shown in.
 */
public abstract class WifiDeviceProvider {

    /**
     * Joined network first, then the last joined, then those with a known key, then the strongest,
     * then by name.
     */
    private static final Comparator<DroneConnectionInfo> DRONE_COMPARATOR = new Comparator<DroneConnectionInfo>() {
        @Override
        public int compare(DroneConnectionInfo first, DroneConnectionInfo second) {
            if (first.isConnected() != second.isConnected()) {
                return first.isConnected() ? -1 : 1;
            }
            if (first.isLastConnected() != second.isLastConnected()) {
                return first.isLastConnected() ? -1 : 1;
            }
            if (first.isKnown() != second.isKnown()) {
                return first.isKnown() ? -1 : 1;
            }
            if (first.getSignalLevel() != second.getSignalLevel()) {
                return second.getSignalLevel() - first.getSignalLevel();
            }
            return first.getName().compareToIgnoreCase(second.getName());
        }
    };

    @Nullable
    private WifiDeviceProviderListener mListener;

    /** Asks for a new list; the listener gets it when it comes. */
    public abstract void startScan();

    @NonNull
    public abstract List<DroneConnectionInfo> getWifiList();

    /**
     * @return whether networks of the same name (on two bands) are shown as one
     */
    public abstract boolean mergeSsid();

    @NonNull
    public Comparator<DroneConnectionInfo> getDroneComparator() {
        return DRONE_COMPARATOR;
    }

    public void setWifiListListener(@NonNull WifiDeviceProviderListener listener) {
        mListener = listener;
        onListening(true);
    }

    public void removeWifiListListener() {
        mListener = null;
        onListening(false);
    }

    /** Called when a listener comes or goes, so the provider follows its source only while needed. */
    protected void onListening(boolean listening) {
    }

    protected void notifyWifiListChanged() {
        WifiDeviceProviderListener listener = mListener;
        if (listener != null) {
            listener.onWifiListChanged(getWifiList());
        }
    }
}
