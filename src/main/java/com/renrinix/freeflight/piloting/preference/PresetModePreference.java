/*
 * Persists the chosen speed preset as an int in a private preferences file, and claims changes to
 * that key only.
 */
package com.renrinix.freeflight.piloting.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The speed preset of the piloting screen (0 slow, 1 fast), in the private file "preset_mode_pref".
 */
public class PresetModePreference implements ILocalPreference {

    private static final String SHARED_PREFERENCES_KEY = "preset_mode_pref";
    private static final String PRESET_MODE_KEY = "preset_mode";
    /**
     * When nothing is stored, the fast preset (1) is used.
     */
    private static final int PRESET_MODE_DEFAULT_VALUE = 1;

    @NonNull
    private final SharedPreferences mSharedPreferences;

    public PresetModePreference(@NonNull Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public int getPresetMode() {
        return mSharedPreferences.getInt(PRESET_MODE_KEY, PRESET_MODE_DEFAULT_VALUE);
    }

    public void setPresetMode(int presetMode) {
        // Any int is stored unchecked; BebopPilotingPresetsValues.applyValues ignores modes other
        // than 0 and 1, while its getters would throw on them.
        mSharedPreferences.edit().putInt(PRESET_MODE_KEY, presetMode).apply();
    }

    @Override
    @NonNull
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    @Override
    public boolean onPreferenceChanged(@NonNull SharedPreferences sharedPreferences, String key) {
        // Claims only the preset mode key; nothing is cached.
        return PRESET_MODE_KEY.equals(key);
    }
}
