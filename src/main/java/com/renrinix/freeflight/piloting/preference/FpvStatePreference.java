/*
 * Wraps a private SharedPreferences file holding three FPV settings: whether FPV is on, whether it
 * launches automatically, and which glasses type is chosen. Reads are served from fields cached by
 * update(), which the constructor runs once. Setters write straight to the file with apply() and
 * leave the cached fields untouched. The fields only catch up when onPreferenceChanged sees one of
 * the three keys and calls update() again. The static isFpvEnabled reads the file directly without
 * needing an instance.
 */
package com.renrinix.freeflight.piloting.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.util.Screen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FpvStatePreference implements ILocalPreference {

    public static final int COCKPIT_GLASSES_1 = 1;
    public static final int COCKPIT_GLASSES_2 = 2;
    private static final String SHARED_PREFERENCES_KEY = "fpv_state_pref";
    private static final String FPV_ENABLED_KEY = "fpv_enabled";
    private static final String FPV_AUTO_LAUNCH_ENABLED = "fpv_auto_launch";
    private static final String GLASSES_TYPE = "glasses_type";
    private static final boolean FPV_AUTO_LAUNCH_DEFAULT_VALUE = false;
    private static final int GLASSES_TYPE_DEFAULT_VALUE = COCKPIT_GLASSES_1;
    @NonNull
    private final SharedPreferences mFpvSharedPreferences;
    /**
     * Fixed at construction; while it is true, setFpvEnabled never writes.
     */
    private final boolean mIsLargeScreen;
    private boolean mFpvEnabled;
    private boolean mFpvAutoLaunchEnabled;
    private int mGlassesType;

    public FpvStatePreference(@NonNull final Context context) {
        mFpvSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        mIsLargeScreen = Screen.isLargeScreen(context);
        update();
    }

    public boolean isFpvEnabled() {
        return mFpvEnabled;
    }

    public void setFpvEnabled(final boolean isFpvEnabled) {
        // Compares against the cached value, not the file, so a call matching the cache writes
        // nothing; because the cache changes only in update(), a second differing call before that
        // refresh writes again.
        if (isFpvEnabled != mFpvEnabled) {
            // FPV state is never stored on large screens
            if (!mIsLargeScreen) {
                mFpvSharedPreferences.edit().putBoolean(FPV_ENABLED_KEY, isFpvEnabled).apply();
            }
        }
    }

    public boolean isFpvAutoLaunchEnabled() {
        return mFpvAutoLaunchEnabled;
    }

    public void setFpvAutoLaunchEnabled(final boolean isAutoLaunchEnabled) {
        if (isAutoLaunchEnabled != mFpvAutoLaunchEnabled) {
            mFpvSharedPreferences.edit().putBoolean(FPV_AUTO_LAUNCH_ENABLED, isAutoLaunchEnabled).apply();
        }
    }

    @GlassesType
    public int getGlassesType() {
        return mGlassesType;
    }

    public void setGlassesType(@GlassesType final int glassesType) {
        if (glassesType != mGlassesType) {
            // No range check here; the @GlassesType annotation only guides lint, so any int is
            // stored and later returned by getGlassesType.
            mFpvSharedPreferences.edit().putInt(GLASSES_TYPE, glassesType).apply();
        }
    }

    public void update() {
        mFpvEnabled = mFpvSharedPreferences.getBoolean(FPV_ENABLED_KEY, false);
        mFpvAutoLaunchEnabled = mFpvSharedPreferences.getBoolean(FPV_AUTO_LAUNCH_ENABLED, FPV_AUTO_LAUNCH_DEFAULT_VALUE);
        // Missing keys fall back to defaults: FPV off, auto launch off, glasses type 1.
        mGlassesType = mFpvSharedPreferences.getInt(GLASSES_TYPE, GLASSES_TYPE_DEFAULT_VALUE);
    }

    public void reset() {
        // Only auto launch is reset; the FPV state and the glasses type keep their stored values.
        setFpvAutoLaunchEnabled(FPV_AUTO_LAUNCH_DEFAULT_VALUE);
    }

    @Override
    @NonNull
    public SharedPreferences getSharedPreferences() {
        return mFpvSharedPreferences;
    }

    @Override
    public boolean onPreferenceChanged(@NonNull final SharedPreferences sharedPreferences, @NonNull final String key) {
        final boolean changed;
        if (key.equals(FPV_ENABLED_KEY) || key.equals(FPV_AUTO_LAUNCH_ENABLED) || key.equals(GLASSES_TYPE)) {
            update();
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    public static boolean isFpvEnabled(@NonNull final Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(FPV_ENABLED_KEY, false);
    }

    @IntDef({COCKPIT_GLASSES_1, COCKPIT_GLASSES_2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GlassesType {
    }
}
