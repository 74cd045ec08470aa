/*
 * Stores the temperature display unit as an int code in a private SharedPreferences file and
 * caches it in mFormat. The cache is reloaded by update() from the constructor and from
 * onPreferenceChanged, while setFormat only writes with apply().
 */
package com.renrinix.freeflight.thermal.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.piloting.preference.ILocalPreference;

import java.util.Locale;

public class TemperaturePreferences implements ILocalPreference
{
    private static final String SHARED_PREFERENCES_KEY = "thermal_temperature_pref";

    private static final String FORMAT_KEY = "format";
    public static final int FORMAT_CELSIUS = 0;
    public static final int FORMAT_FAHRENHEIT = 1;
    private int mFormat;

    @NonNull
    private final SharedPreferences mSharedPreferences;

    public TemperaturePreferences(@NonNull final Context context)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        update();
    }

    private int getDefaultFormat()
    {
        // Fahrenheit is chosen only when the default locale equals Locale.US exactly; en_GB or
        // es_US give Celsius.
        return Locale.getDefault().equals(Locale.US) ? FORMAT_FAHRENHEIT : FORMAT_CELSIUS;
    }

    public int getFormat()
    {
        return mFormat;
    }

    public void setFormat(final int format)
    {
        if (format != mFormat) {
            mSharedPreferences.edit()
                              .putInt(FORMAT_KEY, format)
                              .apply();
        }
    }

    public void update()
    {
        // With no stored value, the default is recomputed from the current locale on each reload,
        // so an unset format follows locale changes.
        mFormat = mSharedPreferences.getInt(FORMAT_KEY, getDefaultFormat());
    }

    public void reset()
    {
        // This writes only if the cache differs from the locale default, so an unset store stays
        // unset.
        setFormat(getDefaultFormat());
    }

    //FOR ILOCALPREFERENCE IMPLEMENTATION
    @Override
    @NonNull
    public SharedPreferences getSharedPreferences()
    {
        return mSharedPreferences;
    }

    @Override
    public boolean onPreferenceChanged(@NonNull final SharedPreferences sharedPreferences,
                                       @NonNull final String key)
    {
        boolean changed = false;
        if (key.equals(FORMAT_KEY)) {
            update();
            changed = true;
        }
        return changed;
    }
}
