/*
 * Tracks activities through the application's lifecycle callbacks, which start() registers and
 * stop() removes. A counter of started activities turns visibility on at the first start and off
 * when the last one stops, and the most recently resumed activity is kept as current until it
 * pauses. Each listener list is told only of real changes.
 */
package com.renrinix.freeflight.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the application: which one is current (resumed) and whether the
 * application is visible (at least one activity started). Listeners are told of each change.
 */
public class ApplicationManager implements Application.ActivityLifecycleCallbacks {

    public interface OnApplicationVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    public interface OnCurrentActivityChangeListener {
        void onCurrentActivityChange(@Nullable Activity activity);
    }

    @NonNull
    private final Application mApplication;
    @NonNull
    private final CopyOnWriteArrayList<OnApplicationVisibilityChangeListener> mVisibilityListeners = new CopyOnWriteArrayList<>();
    @NonNull
    private final CopyOnWriteArrayList<OnCurrentActivityChangeListener> mCurrentActivityListeners = new CopyOnWriteArrayList<>();
    @Nullable
    private Activity mCurrentActivity;
    /**
     * Started minus stopped activities counted since start(); stop() does not reset it.
     */
    private int mStartedActivityCount;

    public ApplicationManager(@NonNull Application application) {
        mApplication = application;
    }

    public void start() {
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public void stop() {
        mApplication.unregisterActivityLifecycleCallbacks(this);
    }

    public void addOnApplicationVisibilityChangeListener(@NonNull OnApplicationVisibilityChangeListener listener) {
        mVisibilityListeners.addIfAbsent(listener);
    }

    public void addOnCurrentActivityChangeListener(@NonNull OnCurrentActivityChangeListener listener) {
        mCurrentActivityListeners.addIfAbsent(listener);
    }

    /**
     * The resumed activity, or null between a pause and the next resume.
     */
    @Nullable
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    private void setCurrentActivity(@Nullable Activity activity) {
        // Listeners hear only real changes, so resuming the activity that is already current
        // notifies nothing.
        if (mCurrentActivity != activity) {
            mCurrentActivity = activity;
            for (OnCurrentActivityChangeListener listener : mCurrentActivityListeners) {
                listener.onCurrentActivityChange(activity);
            }
        }
    }

    private void notifyVisibility(boolean visible) {
        for (OnApplicationVisibilityChangeListener listener : mVisibilityListeners) {
            listener.onVisibilityChange(visible);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        mStartedActivityCount++;
        // Only the step from 0 to 1 notifies: with A started (count 1) and B started over it
        // (count 2), no second event is sent.
        if (mStartedActivityCount == 1) {
            notifyVisibility(true);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // A pause clears the current activity only if it is the one paused; if B resumed before
        // A's pause arrived, B stays current.
        if (mCurrentActivity == activity) {
            setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        mStartedActivityCount--;
        // Only the step from 1 to 0 notifies: with A stopped (count 1), B stopping brings the
        // count to 0 and visibility turns false.
        if (mStartedActivityCount == 0) {
            notifyVisibility(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
