package com.renrinix.freeflight.thermal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.thermal.preferences.BlendingPreferences;
import com.renrinix.freeflight.thermal.preferences.PalettePreferences;
import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;

/**
 * The model for the thermal camera settings. It aggregates the multiples categories of settings
 */
public class ThermalSettingsModel extends LocalSettingsModel {

    //region Attributes
    /**
     * The blending settings
     */
    @NonNull
    private final BlendingPreferences mBlendingPreferences;

    /**
     * The palette settings
     */
    @NonNull
    private final PalettePreferences mPalettePreferences;

    /**
     * The temperature settings
     */
    @NonNull
    private final TemperaturePreferences mTemperaturePreferences;

    /**
     * The listener to the preference changes
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        // The listener is held in a final field so the same instance is registered and
        // unregistered. SharedPreferences keeps listeners only weakly, so this field is what keeps
        // it alive.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            ThermalSettingsModel.this.onPreferenceChanged(sharedPreferences, key);
        }
    };
    //endregion

    //region Constructor
    /**
     * Constructs the model
     * @param context the application context
     * @param joystickPreferences the joystick settings
     * @param fpvStatePreference the FPV state preference
     */
    public ThermalSettingsModel(@NonNull Context context, @NonNull IJoystickPreferences joystickPreferences, @NonNull FpvStatePreference fpvStatePreference) {
        super(context, joystickPreferences, fpvStatePreference);
        mBlendingPreferences = new BlendingPreferences(context);
        mPalettePreferences = new PalettePreferences(context);
        mTemperaturePreferences = new TemperaturePreferences(context);
        // Runs after all three categories exist. It loads them and notifies the listener once.
        update();
    }
    //endregion

    /**
     * @return the blending settings
     */
    @NonNull
    public BlendingPreferences getBlendingPreferences() {
        return mBlendingPreferences;
    }

    /**
     * @return the palette settings
     */
    @NonNull
    public PalettePreferences getPalettePreferences() {
        return mPalettePreferences;
    }

    /**
     * @return the temperature settings
     */
    @NonNull
    public TemperaturePreferences getTemperaturePreferences() {
        return mTemperaturePreferences;
    }

    /**
     * Allows to listen for settings changes
     * @param context The application context
     * @param listen true to register listeners; false to stop listeners
     */
    @Override
    public void listenEvents(@NonNull Context context, boolean listen) {
        // One listener is registered on all three stores. onPreferenceChanged works out which
        // category a change belongs to.
        super.listenEvents(context, listen);
        if (listen) {
            mBlendingPreferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
            mPalettePreferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
            mTemperaturePreferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
        else {
            mBlendingPreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
            mPalettePreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
            mTemperaturePreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
    }

    /**
     * Stops listening to the thermal settings for good (the screen that made this model is gone)
     */
    public void close() {
        mBlendingPreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mPalettePreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mTemperaturePreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Updates the settings and notifies the listener
     */
    private void update() {
        mBlendingPreferences.update();
        mPalettePreferences.update();
        mTemperaturePreferences.update();
        notifyListener();
    }

    /**
     * Called when a preference changes
     * @param sharedPreferences The shared preferences
     * @param key The changed key
     */
    private void onPreferenceChanged(@NonNull SharedPreferences sharedPreferences, @NonNull String key) {
        boolean shouldUpdate = false;
        // The owning category is matched by store instance, in this order. If two categories share
        // a store, only the first one sees the key. Changes from other stores are ignored.
        if (sharedPreferences.equals(mBlendingPreferences.getSharedPreferences())) {
            shouldUpdate = mBlendingPreferences.onPreferenceChanged(sharedPreferences, key);
        }
        else if (sharedPreferences.equals(mPalettePreferences.getSharedPreferences())) {
            shouldUpdate = mPalettePreferences.onPreferenceChanged(sharedPreferences, key);
        }
        else if (sharedPreferences.equals(mTemperaturePreferences.getSharedPreferences())) {
            shouldUpdate = mTemperaturePreferences.onPreferenceChanged(sharedPreferences, key);
        }

        // The listener is notified only when the owning category reports that the key concerned
        // it.
        if (shouldUpdate) {
            notifyListener();
        }
    }
}
