/*
 * Between start and stop, listens for the system connectivity broadcast and, on each one, reads
 * the active network to decide whether internet is available. Listeners are called only when that
 * value flips.
 */
package com.renrinix.freeflight.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the system's connectivity and tells its listeners whether internet is available. A
 * listener is told the current state when it registers, then each change.
 */
public class InternetStatusManager {

    private static final String TAG = "InternetStatusManager";

    public interface Listener {
        void onInternetStatusChanged(boolean isInternetAvailable);
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Starts false, so a start with no network notifies nobody, while a start on a connected
     * network notifies every listener with true.
     */
    private boolean mInternetAvailable;
    private boolean mStarted;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };

    public InternetStatusManager(@NonNull Context context) {
        mContext = context;
    }

    /**
     * A second start does not register the receiver again. updateStatus runs at once, so the value
     * is current without waiting for a broadcast.
     */
    public void start() {
        if (!mStarted) {
            mStarted = true;
            mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateStatus();
        }
    }

    /**
     * The last known state is kept after stop and does not change again until start.
     */
    public void stop() {
        if (mStarted) {
            mStarted = false;
            mContext.unregisterReceiver(mConnectivityReceiver);
        }
    }

    public boolean isInternetAvailable() {
        return mInternetAvailable;
    }

    public void registerListener(@NonNull Listener listener) {
        // Only a newly added listener gets the current state; registering the same one again
        // neither duplicates it nor calls it.
        if (mListeners.addIfAbsent(listener)) {
            listener.onInternetStatusChanged(mInternetAvailable);
        }
    }

    public void unregisterListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    private void updateStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // Only the active network's connected state is read; no request is made to the outside.
        boolean available = networkInfo != null && networkInfo.isConnected();
        if (available != mInternetAvailable) {
            mInternetAvailable = available;
            Log.d(TAG, "internet available: " + available);
            // The copy-on-write list lets a listener unregister itself from inside this callback
            // without breaking the loop. For example, going from false to true calls each listener
            // once with true, and another broadcast while still connected calls nobody.
            for (Listener listener : mListeners) {
                listener.onInternetStatusChanged(available);
            }
        }
    }
}
