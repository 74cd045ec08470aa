package com.renrinix.freeflight.piloting.preference;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * A group of values kept in one SharedPreferences file.
 */
public interface ILocalPreference {

    @NonNull
    SharedPreferences getSharedPreferences();

    /**
     * @return true when the key belongs to this preference and its cache was refreshed
     */
    boolean onPreferenceChanged(@NonNull SharedPreferences sharedPreferences, String key);
}
