package com.renrinix.freeflight.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * Gives the user's location and country from the system's location and telephony services, and
 * asks the user to turn location on when it is off.
 */
public class SmartLocationManager {

    private static final String TAG = "SmartLocationManager";

    @NonNull
    private final Context mContext;

    public SmartLocationManager(@NonNull Context context) {
        mContext = context;
    }

    /**
     * The most recent location known by any enabled provider, or null without the location
     * permission or any fix.
     */
    @Nullable
    public Location getUserLocation() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (locationManager != null) {
            for (String provider : locationManager.getProviders(true)) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "no permission for provider " + provider, e);
                }
            }
        }
        return best;
    }

    /**
     * ISO 3166 alpha-2 code of the country the user is in: the mobile network's, else the SIM's,
     * else the locale's. Null when none is known.
     */
    @Nullable
    public String getCountryCode() {
        String countryCode = null;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            countryCode = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = telephonyManager.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(countryCode) ? null : countryCode.toUpperCase(Locale.US);
    }

    /**
     * Location settings are ready when a location provider is on. Otherwise the system's location
     * settings are opened, and their result comes back to the activity under requestCode.
     */
    public void checkGoogleLocationSettings(@NonNull Activity activity, int requestCode) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            setLocationSettingsReady(true);
        } else {
            setLocationSettingsReady(false);
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        }
    }

    /**
     * The state is not kept: nothing reads it.
     */
    public void setLocationSettingsReady(boolean ready) {
    }
}
