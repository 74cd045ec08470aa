/*
 * Keeps three thermal blending settings in a private SharedPreferences file and caches them in
 * fields that the getters return. Setters only write to the file with apply() and leave the fields
 * alone. The fields are reloaded by update(), which runs in the constructor and from
 * onPreferenceChanged when one of the three keys changes. A getter called straight after a setter
 * therefore returns the earlier value until that reload happens.
 */
package com.renrinix.freeflight.thermal.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.piloting.preference.ILocalPreference;

public class BlendingPreferences implements ILocalPreference
{
    private static final String SHARED_PREFERENCES_KEY = "thermal_blending_pref";

    private static final String VISIBLE_ENABLED_KEY = "visible_enabled";
    private static final boolean VISIBLE_ENABLED_DEFAULT_VALUE = true;
    private boolean mVisibleEnabled;

    private static final String VISIBLE_EDGE_DETECTION_KEY = "visible_edge_detection";
    public static final int VISIBLE_EDGE_DETECTION_NONE = 0;
    public static final int VISIBLE_EDGE_DETECTION_SOBEL = 1;
    public static final int VISIBLE_EDGE_DETECTION_CANNY = 2;
    /**
     * The three edge-detection codes are plain ints; the setter stores any int without checking
     * that it is one of them.
     */
    private static final int VISIBLE_EDGE_DETECTION_DEFAULT_VALUE = VISIBLE_EDGE_DETECTION_SOBEL;
    private int mVisibleEdgeDetection;


    private static final String BLENDING_RATIO_KEY = "blending_ratio";
    /**
     * No range is enforced for the ratio here; any int passed to the setter is stored.
     */
    private static final int BLENDING_RATIO_DEFAULT = 50;
    private int mBlendingRatio;

    @NonNull
    private final SharedPreferences mSharedPreferences;

    public BlendingPreferences(@NonNull final Context context)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        update();
    }

    public boolean getVisibleEnabled()
    {
        return mVisibleEnabled;
    }

    public void setVisibleEnabled(final boolean visibleEnabled)
    {
        // The comparison is against the cached field, so a value equal to the last loaded one
        // causes no write.
        if (visibleEnabled != mVisibleEnabled) {
            mSharedPreferences.edit()
                              .putBoolean(VISIBLE_ENABLED_KEY, visibleEnabled)
                              .apply();
        }
    }

    public int getVisibleEdgeDetection()
    {
        return mVisibleEdgeDetection;
    }

    public void setVisibleEdgeDetection(final int visibleEdgeDetection)
    {
        if (visibleEdgeDetection != mVisibleEdgeDetection) {
            mSharedPreferences.edit()
                              .putInt(VISIBLE_EDGE_DETECTION_KEY, visibleEdgeDetection)
                              .apply();
        }
    }

    public int getBlendingRatio()
    {
        return mBlendingRatio;
    }

    public void setBlendingRatio(final int blendingRatio)
    {
        if (blendingRatio != mBlendingRatio) {
            mSharedPreferences.edit()
                              .putInt(BLENDING_RATIO_KEY, blendingRatio)
                              .apply();
        }
    }

    /**
     * Missing keys read back as the defaults, so an empty store reports visible enabled, Sobel and
     * a ratio of 50.
     */
    public void update()
    {
        mVisibleEnabled = mSharedPreferences.getBoolean(VISIBLE_ENABLED_KEY, VISIBLE_ENABLED_DEFAULT_VALUE);
        mVisibleEdgeDetection = mSharedPreferences.getInt(VISIBLE_EDGE_DETECTION_KEY, VISIBLE_EDGE_DETECTION_DEFAULT_VALUE);
        mBlendingRatio = mSharedPreferences.getInt(BLENDING_RATIO_KEY, BLENDING_RATIO_DEFAULT);
    }

    /**
     * Each setter skips its write when the cache already holds the default, so resetting an
     * untouched store writes nothing.
     */
    public void reset()
    {
        setVisibleEnabled(VISIBLE_ENABLED_DEFAULT_VALUE);
        setVisibleEdgeDetection(VISIBLE_EDGE_DETECTION_DEFAULT_VALUE);
        setBlendingRatio(BLENDING_RATIO_DEFAULT);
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
        // Keys belonging to other settings leave the cache untouched and return false.
        if (key.equals(VISIBLE_ENABLED_KEY)
                || key.equals(VISIBLE_EDGE_DETECTION_KEY)
                || key.equals(BLENDING_RATIO_KEY)) {
            update();
            changed = true;
        }
        return changed;
    }
}
