package com.renrinix.freeflight.util;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.renrinix.freeflight.core.CoreManager;

/**
 * Helpers that depend on where an activity is in its life cycle.
 */
public final class ActivityLifeCycle {

    private ActivityLifeCycle() {
    }

    /**
     * True while the activity is the resumed one.
     */
    public static boolean isResumed(@NonNull Activity activity) {
        return CoreManager.getInstance().getApplicationManager().getCurrentActivity() == activity;
    }

    /**
     * Goes back as the back key does when the activity is resumed; otherwise, as the back key
     * would throw then, it finishes the activity.
     */
    public static void onBackPressed(@NonNull Activity activity) {
        if (isResumed(activity)) {
            activity.onBackPressed();
        } else {
            ActivityCompat.finishAfterTransition(activity);
        }
    }
}
