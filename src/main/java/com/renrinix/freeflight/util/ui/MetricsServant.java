package com.renrinix.freeflight.util.ui;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.R;

import java.util.Locale;

/**
 * Formats measures for display.
 */
public class MetricsServant {

    @NonNull
    private final Resources mResources;

    public MetricsServant(@NonNull Resources resources) {
        mResources = resources;
    }

    /**
     * @return "mm:ss", or "h:mm:ss" from one hour on
     */
    @NonNull
    public String formatRecordDuration(long seconds) {
        final long s = Math.max(0, seconds);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * @return a distance in metres with its unit
     */
    @NonNull
    public String formatDistance(double meters) {
        return mResources.getString(R.string.unit_meters, meters);
    }

    /**
     * @return a speed in metres per second with its unit
     */
    @NonNull
    public String formatSpeed(double metersPerSecond) {
        return mResources.getString(R.string.unit_meters_per_second, metersPerSecond);
    }
}
