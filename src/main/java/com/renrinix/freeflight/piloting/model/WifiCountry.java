package com.renrinix.freeflight.piloting.model;

import android.support.annotation.Nullable;

/**
 * The countries whose Wi-Fi rules a drone can be set to, with their ISO 3166 codes.
 */
public enum WifiCountry {
    WIFI_COUNTRY_US("US"),
    WIFI_COUNTRY_CANADA("CA"),
    WIFI_COUNTRY_ISRAEL("IL"),
    WIFI_COUNTRY_FRANCE("FR"),
    WIFI_COUNTRY_GERMANY("DE"),
    WIFI_COUNTRY_UNITED_KINGDOM("GB"),
    WIFI_COUNTRY_JAPAN("JP"),
    WIFI_COUNTRY_CHINA("CN");

    private final String mCode;

    WifiCountry(String code) {
        mCode = code;
    }

    /**
     * @return the ISO 3166 code of the country
     */
    public String getCode() {
        return mCode;
    }

    /**
     * @return the country with that code, whatever its case, or null
     */
    @Nullable
    public static WifiCountry fromCode(@Nullable String code) {
        for (WifiCountry country : values()) {
            if (country.mCode.equalsIgnoreCase(code)) {
                return country;
            }
        }
        return null;
    }
}
