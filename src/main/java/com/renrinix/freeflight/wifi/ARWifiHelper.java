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
}
