/*
 * Sorts lists of drone networks on one background daemon thread and posts each result through a
 * main-thread Handler. A shared generation counter ties each request to when it was made. sort
 * reads the counter when queueing, cancel increments it, and a result is delivered only if the
 * counter has not moved since. Requests run one at a time in the order queued. The static sort
 * does the ordering: the current drone first, then the given comparator, then optionally one entry
 * per name.
 */
package com.renrinix.freeflight.wifi;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sorts a Wi-Fi list off the main thread and hands the result back on it. cancel() drops every
 * sort not yet handed back.
 */
public class DroneConnectionInfoListSorter {

    /**
     * Gets a sorted list, on the main thread.
     */
    public interface Listener {
        void onListSorted(@NonNull List<DroneConnectionInfo> sortedList);
    }

    /**
     * A single thread means sorts never run at the same time. A daemon thread does not keep the
     * process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "WifiListSorter");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Only compared for equality: cancel increments it and sort never changes it.
     */
    private final AtomicInteger mGeneration = new AtomicInteger();

    /**
     * Sorts the list. The network named currentDroneName comes first; with mergeSsid, networks of
     * the same name are kept once, in the place of the first in order.
     */
    public void sort(@NonNull List<DroneConnectionInfo> list, @Nullable final String currentDroneName,
                     @NonNull final Comparator<DroneConnectionInfo> comparator, final boolean mergeSsid,
                     @NonNull final Listener listener) {
        // Copied on the caller's thread, so later edits to the caller's list do not reach the
        // background sort.
        final List<DroneConnectionInfo> copy = new ArrayList<>(list);
        // Read when the request is queued, not when it runs, so a cancel made while it waits also
        // drops it.
        final int generation = mGeneration.get();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<DroneConnectionInfo> sorted = sort(copy, currentDroneName, comparator, mergeSsid);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread just before delivery, so a cancel made after
                        // the sort finished still stops it.
                        if (generation == mGeneration.get()) {
                            listener.onListSorted(sorted);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        mGeneration.incrementAndGet();
    }

    @NonNull
    static List<DroneConnectionInfo> sort(@NonNull List<DroneConnectionInfo> list, @Nullable final String currentDroneName,
                                          @NonNull final Comparator<DroneConnectionInfo> comparator, boolean mergeSsid) {
        List<DroneConnectionInfo> sorted = new ArrayList<>(list);
        // Collections.sort is stable, so entries equal under both rules keep their input order.
        Collections.sort(sorted, new Comparator<DroneConnectionInfo>() {
            @Override
            public int compare(DroneConnectionInfo first, DroneConnectionInfo second) {
                // A null currentDroneName matches no name, so then only the comparator decides.
                // With current drone "A", [B, A] becomes [A, B] whatever the comparator says.
                boolean firstCurrent = first.getName().equals(currentDroneName);
                if (firstCurrent != second.getName().equals(currentDroneName)) {
                    return firstCurrent ? -1 : 1;
                }
                return comparator.compare(first, second);
            }
        });
        if (mergeSsid) {
            // A LinkedHashMap keeps first-insertion order, so each name stays where its
            // best-ranked entry was and later duplicates are dropped. Example: [X1, Y, X2], where
            // X1 and X2 are both named X, becomes [X1, Y].
            Map<String, DroneConnectionInfo> byName = new LinkedHashMap<>();
            for (DroneConnectionInfo info : sorted) {
                if (!byName.containsKey(info.getName())) {
                    byName.put(info.getName(), info);
                }
            }
            sorted = new ArrayList<>(byName.values());
        }
        return sorted;
    }
}
