/*
 * Turns a byte count into text with one decimal and the largest unit that keeps the value under
 * 1024, up to TB.
 */
package com.renrinix.freeflight.media;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Formats a media size for display.
 */
public class MediaSizeUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * For example 1536 gives "1.5 KB" and 5 * 1024 * 1024 gives "5.0 MB".
     */
    @NonNull
    public static String getSizeText(long bytes) {
        if (bytes < 1024) {
            // Negative counts show as 0 B.
            return Math.max(bytes, 0) + " " + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        // Stops at TB, so 2^50 bytes gives 1024.0 TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit]);
    }
}
