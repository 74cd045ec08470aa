/*
 * Stores whether the follow me checking screen appears only on error, in one process-wide instance
 * backed by a private preferences file.
 */
package com.renrinix.freeflight.piloting.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Follow me preferences, in the private file "follow_me_pref".
 */
public class FollowMePreference implements ILocalPreference {

    private static final String SHARED_PREFERENCES_KEY = "follow_me_pref";
    private static final String SHOW_ON_ERROR_KEY = "show_on_error";

    private static FollowMePreference sInstance;

    @NonNull
    private final SharedPreferences mSharedPreferences;

    private FollowMePreference(@NonNull Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; it keeps the
     * application context, so the static field holds no activity context.
     */
    @NonNull
    public static synchronized FollowMePreference getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new FollowMePreference(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return whether the follow me checking screen is shown only when a check fails
     */
    public boolean getShowOnError() {
        // Reads the file each time, and defaults to false when the value was never set.
        return mSharedPreferences.getBoolean(SHOW_ON_ERROR_KEY, false);
    }

    public void setShowOnError(boolean showOnError) {
        // apply writes to disk in the background, though later reads see the new value at once.
        mSharedPreferences.edit().putBoolean(SHOW_ON_ERROR_KEY, showOnError).apply();
    }

    @Override
    @NonNull
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    @Override
    public boolean onPreferenceChanged(@NonNull SharedPreferences sharedPreferences, String key) {
        // True only for the show_on_error key; nothing is cached, so nothing needs refreshing.
        return SHOW_ON_ERROR_KEY.equals(key);
    }
}
