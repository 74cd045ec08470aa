package com.renrinix.freeflight.piloting.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.PresetModePreference;

/**
 * The settings kept on the phone for a piloting screen (joysticks, FPV state). While it listens
 * for events, a change of a stored value is told to the model's listeners.
 */
public class LocalSettingsModel extends Model {

    @NonNull
    private final FpvStatePreference mFpvStatePreference;

    @NonNull
    private final PresetModePreference mPresetModePreference;

    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (mFpvStatePreference.onPreferenceChanged(sharedPreferences, key)) {
                notifyListener();
            }
        }
    };

    public LocalSettingsModel(@NonNull Context context, @NonNull IJoystickPreferences joystickPreferences,
                              @NonNull FpvStatePreference fpvStatePreference) {
        mFpvStatePreference = fpvStatePreference;
        mPresetModePreference = new PresetModePreference(context);
    }

    /**
     * Adds the listener and tells it the stored values at once: the screens built on these settings
     * read them only from their listener.
     */
    @Override
    public void addListener(@NonNull Listener listener) {
        super.addListener(listener);
        listener.onChange();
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
     * Starts (listen true) or stops listening to the stored values.
     */
    public void listenEvents(@NonNull Context context, boolean listen) {
        if (listen) {
            mFpvStatePreference.getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        } else {
            mFpvStatePreference.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
    }
}
