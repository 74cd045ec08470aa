package com.renrinix.freeflight.piloting.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;

/**
 * The piloting settings kept on the phone: the joystick and FPV preferences, and the piloting
 * preset (how fast the drone may go). Listeners are told of a change while the model listens to
 * its preferences (listenEvents).
 */
public class LocalSettingsModel extends Model {

    private static final String SHARED_PREFERENCES_NAME = "local_settings";
    private static final String PRESET_MODE_KEY = "preset_mode";

    /**
     * The piloting preset: 0 and 1 are the two presets the speed button swaps.
     */
    public static class PresetModePreference {
        @NonNull
        private final SharedPreferences mSharedPreferences;

        PresetModePreference(@NonNull SharedPreferences sharedPreferences) {
            mSharedPreferences = sharedPreferences;
        }

        public int getPresetMode() {
            return mSharedPreferences.getInt(PRESET_MODE_KEY, 0);
        }

        public void setPresetMode(int presetMode) {
            mSharedPreferences.edit().putInt(PRESET_MODE_KEY, presetMode).apply();
        }
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final IJoystickPreferences mJoystickPreferences;
    @NonNull
    private final FpvStatePreference mFpvStatePreference;
    @NonNull
    private final SharedPreferences mSharedPreferences;
    @NonNull
    private final PresetModePreference mPresetModePreference;

    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (sharedPreferences == mSharedPreferences || mFpvStatePreference.onPreferenceChanged(sharedPreferences, key)) {
                        notifyListener();
                    }
                }
            };

    public LocalSettingsModel(@NonNull Context context, @NonNull IJoystickPreferences joystickPreferences,
                              @NonNull FpvStatePreference fpvStatePreference) {
        mContext = context;
        mJoystickPreferences = joystickPreferences;
        mFpvStatePreference = fpvStatePreference;
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mPresetModePreference = new PresetModePreference(mSharedPreferences);
    }

    @NonNull
    public IJoystickPreferences getJoystickPreferences() {
        return mJoystickPreferences;
    }

    @NonNull
    public FpvStatePreference getFpvStatePreference() {
        return mFpvStatePreference;
    }

    @NonNull
    public PresetModePreference getPresetModePreference() {
        return mPresetModePreference;
    }

    /**
     * Starts or stops listening to the preferences, so that listeners learn of their changes.
     */
    public void listenEvents(@NonNull Context context, boolean listen) {
        if (listen) {
            mSharedPreferences.registerOnSharedPreferenceChangeListener(mPreferenceListener);
            mFpvStatePreference.getSharedPreferences().registerOnSharedPreferenceChangeListener(mPreferenceListener);
        } else {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
            mFpvStatePreference.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        }
    }

    /**
     * Stops listening to the preferences for good.
     */
    public void close() {
        listenEvents(mContext, false);
    }
}
