package com.renrinix.freeflight.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.location.SmartLocationManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the {@link MacgyverUploaderTask} while the user shares data (the "MacgyverShareDataKey"
 * choice of the About screen, yes by default), and cancels it when the user stops sharing.
 */
public class MacgyverUploadManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String SHARE_DATA_KEY = "MacgyverShareDataKey";

    /**
     * The task's background work lasts until it is cancelled, so it gets a thread of its own
     * rather than one that other tasks wait for.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            final Thread thread = new Thread(runnable, "MacgyverUploader");
            thread.setDaemon(true);
            return thread;
        }
    });

    @NonNull
    private final Context mContext;
    @NonNull
    private final SmartLocationManager mSmartLocationManager;
    @NonNull
    private final SharedPreferences mSharedPreferences;
    /**
     * The one task of the process: a manager created again takes it over rather than running a
     * second uploader of the same folder.
     */
    @Nullable
    private static MacgyverUploaderTask sTask;
    @Nullable
    private static MacgyverUploadManager sOwner;

    public MacgyverUploadManager(@NonNull Context context, @NonNull SmartLocationManager smartLocationManager) {
        mContext = context;
        mSmartLocationManager = smartLocationManager;
        mSharedPreferences = context.getSharedPreferences("MacgyverSharedPref", Context.MODE_PRIVATE);
    }

    public void start() {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        update();
    }

    public void stop() {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        cancelTask();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (SHARE_DATA_KEY.equals(key)) {
            update();
        }
    }

    private void update() {
        if (!mSharedPreferences.getBoolean(SHARE_DATA_KEY, true)) {
            cancelTask();
        } else if (sTask == null || sOwner != this) {
            cancelTask();
            sOwner = this;
            sTask = new MacgyverUploaderTask(mContext, mSmartLocationManager);
            sTask.executeOnExecutor(EXECUTOR);
        }
    }

    private void cancelTask() {
        if (sTask != null) {
            sTask.cancelTask();
            sTask = null;
        }
    }
}
