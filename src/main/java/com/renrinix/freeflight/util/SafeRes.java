/*
 * Wraps plural string lookups so that a missing plural resource or format arguments that do not
 * fit the translated pattern are logged and give an empty string to the caller.
 */
package com.renrinix.freeflight.util;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.PluralsRes;
import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Resource reads that give an empty text instead of failing on a bad translation.
 */
public class SafeRes {

    private static final String TAG = "SafeRes";

    private SafeRes() {
    }

    @NonNull
    public static String getQuantityString(@NonNull Resources resources, @PluralsRes int id, int quantity,
                                           Object... formatArgs) {
        try {
            return resources.getQuantityString(id, quantity, formatArgs);
        } catch (Resources.NotFoundException | IllegalFormatException e) {
            Log.e(TAG, "bad plural " + id, e);
            // An empty string lets the screen show a blank label instead of crashing; the log line
            // above keeps the resource id for tracing.
            return "";
        }
    }
}
