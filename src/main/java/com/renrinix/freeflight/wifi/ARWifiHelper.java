package com.renrinix.freeflight.wifi;

import android.support.annotation.NonNull;

/**
 * Helpers for Wi-Fi network names.
 */
public class ARWifiHelper {

    /**
     * @return the SSID in double quotes, the form Android's Wi-Fi configuration uses
     */
    @NonNull
    public static String addDoubleQuotesToSsid(@NonNull String ssid) {
        return "\"" + ssid + "\"";
    }

    /**
     * @return the signal from 0 to 4 bars: -100 dBm or less is 0, -55 dBm or more is 4
     */
    public static int getSignalLevel(int rssi) {
        return Math.max(0, Math.min(4, (rssi + 100) * 4 / 45));
    }
}
