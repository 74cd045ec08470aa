package com.renrinix.freeflight.piloting.ui.util;

import android.support.annotation.Nullable;

import com.renrinix.freeflight.piloting.model.WifiCountry;

/**
 * The drone's Wi-Fi country setting: the country, and whether the drone picks it itself.
 */
public class WifiLocalisationState {

    private final boolean mAutoCountryMode;
    @Nullable
    private final WifiCountry mWifiCountry;

    public WifiLocalisationState(boolean autoCountryMode, @Nullable WifiCountry wifiCountry) {
        mAutoCountryMode = autoCountryMode;
        mWifiCountry = wifiCountry;
    }

    public boolean isInAutoCountryMode() {
        return mAutoCountryMode;
    }

    @Nullable
    public WifiCountry getWifiCountry() {
        return mWifiCountry;
    }
}
