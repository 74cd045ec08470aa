/*
 * Stores whether hand launch is enabled in a private preferences file; each instance opens the
 * same file, and reads go straight to it.
 */
package com.renrinix.freeflight.piloting.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Interface settings of the piloting screen, in the private file "interface_pref".
 */
public class InterfacePreference implements ILocalPreference {

    /**
     * Public so that callers can compare it with the keys seen in change callbacks.
     */
    public static final String HAND_LAUNCH_KEY = "hand_launch";
    private static final String SHARED_PREFERENCES_KEY = "interface_pref";

    @NonNull
    private final SharedPreferences mSharedPreferences;

    public InterfacePreference(@NonNull Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public boolean getHandLaunchEnabled() {
        // Defaults to false when the value was never set.
        return mSharedPreferences.getBoolean(HAND_LAUNCH_KEY, false);
    }

    public void setHandLaunchEnabled(boolean enabled) {
        mSharedPreferences.edit().putBoolean(HAND_LAUNCH_KEY, enabled).apply();
    }

    @Override
    @NonNull
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    @Override
    public boolean onPreferenceChanged(@NonNull SharedPreferences sharedPreferences, String key) {
        // Claims only the hand launch key; with no cache there is nothing to refresh.
        return HAND_LAUNCH_KEY.equals(key);
    }
}
