/*
 * Keeps the thermal interpolation mode and the selected palette name in a private
 * SharedPreferences file. Cached copies are refreshed by update() from the constructor and from
 * onPreferenceChanged. Setters write through apply() without touching the cache. getPalette
 * resolves the cached name against the list from CSVPaletteLoader on every call and falls back
 * when the name is not found.
 */
package com.renrinix.freeflight.thermal.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.freeflight.piloting.preference.ILocalPreference;
import com.renrinix.freeflight.thermal.palette.CSVPaletteLoader;
import com.renrinix.freeflight.thermal.palette.Palette;

import java.util.List;

public class PalettePreferences implements ILocalPreference
{
    private static final String TAG = "PalettePreferences";

    private static final String SHARED_PREFERENCES_KEY = "thermal_palette_pref";

    private static final String INTERPOLATION_KEY = "interpolation";
    public static final int INTERPOLATION_HSL = 0;
    public static final int INTERPOLATION_RGB = 1;
    private static final int INTERPOLATION_DEFAULT_VALUE = INTERPOLATION_RGB;
    /**
     * These initial values are overwritten by update() in the constructor.
     */
    private int mInterpolation = INTERPOLATION_DEFAULT_VALUE;

    private static final String PALETTE_NAME_KEY = "palette_name";
    private static final String PALETTE_NAME_DEFAULT_VALUE = "Full Range";
    private String mPaletteName = PALETTE_NAME_DEFAULT_VALUE;

    @NonNull
    private final Context mContext;
    @NonNull
    private final SharedPreferences mSharedPreferences;

    public PalettePreferences(@NonNull final Context context)
    {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        update();
    }

    public int getInterpolation()
    {
        return mInterpolation;
    }

    public void setInterpolation(final int interpolation)
    {
        Log.d(TAG, "setInterpolation");
        if (interpolation != mInterpolation) {
            Log.d(TAG, "setInterpolation: != ");
            mSharedPreferences.edit()
                              .putInt(INTERPOLATION_KEY, interpolation)
                              .apply();
        }
    }

    public String getPaletteName()
    {
        return mPaletteName;
    }

    public void setPaletteName(String paletteName)
    {
        Log.d(TAG, "setPaletteName");
        // A null name throws NullPointerException here, since equals is called on the argument.
        if (!paletteName.equals(mPaletteName)) {
            mSharedPreferences.edit()
                              .putString(PALETTE_NAME_KEY, paletteName)
                              .apply();
        }
    }

    @NonNull
    public Palette getPalette()
    {
        // The list is fetched anew on each call; nothing is cached in this class.
        List<Palette> palettes = CSVPaletteLoader.getPalettes(mContext);
        for (Palette palette : palettes) {
            // The first palette whose name matches wins, so duplicate names resolve to the
            // earliest entry.
            if (palette.name().equals(mPaletteName)) {
                return palette;
            }
        }

        // An unknown name, including a default name absent from the list, yields the first
        // palette; an empty list yields Palette.defaultPalette().
        return palettes.size() > 0 ? palettes.get(0) : Palette.defaultPalette();
    }

    public void setPalette(@NonNull final Palette palette)
    {
        // Only the name is stored, so getPalette later finds the palette again by name.
        setPaletteName(palette.name());
    }

    public void update()
    {
        Log.d(TAG, "update");
        mInterpolation = mSharedPreferences.getInt(INTERPOLATION_KEY, INTERPOLATION_DEFAULT_VALUE);
        mPaletteName = mSharedPreferences.getString(PALETTE_NAME_KEY, PALETTE_NAME_DEFAULT_VALUE);
    }

    public void reset()
    {
        // Only interpolation is reset; the stored palette name is kept.
        setInterpolation(INTERPOLATION_DEFAULT_VALUE);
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
        Log.d(TAG, "onPreferenceChanged");
        boolean changed = false;
        // Returns true only for the two keys owned here, after reloading both fields.
        if (key.equals(INTERPOLATION_KEY) || key.equals(PALETTE_NAME_KEY)) {
            Log.d(TAG, "onPreferenceChanged: UPDATE");
            update();
            changed = true;
        }
        return changed;
    }
}
