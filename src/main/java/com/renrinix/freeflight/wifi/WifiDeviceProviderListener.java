package com.renrinix.freeflight.wifi;

import java.util.List;

/**
 * Told when a provider's list of drone networks changes.
 */
public interface WifiDeviceProviderListener {
    void onWifiListChanged(List<DroneConnectionInfo> wifiList);
}
