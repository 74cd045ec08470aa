package com.renrinix.freeflight.util;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;

/**
 * Screen size helpers.
 */
public final class Screen {

    private Screen() {
    }

    /**
     * True on large and extra large screens (tablets).
     */
    public static boolean isLargeScreen(@NonNull Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
