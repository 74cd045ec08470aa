/*
 * Creates six single-thread executors on first request and keeps each one in a static field, one
 * per kind of background work. Every getter is synchronized on the class, so two threads asking at
 * the same time still get the same executor.
 */
package com.renrinix.freeflight.util.concurrent;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the background executors of the application. Each one is a single thread, created the
 * first time it is asked for, so the tasks of one kind run one after the other.
 */
public final class ExecutorStore {

    /**
     * Each field stays null until its getter first runs; nothing here replaces or shuts one down,
     * so the same thread serves its kind for the life of the process.
     */
    private static ExecutorService sAcademyExecutor;
    private static ExecutorService sFtpDefaultExecutor;
    private static ExecutorService sEmbeddedFirmwareCopyExecutor;
    private static ExecutorService sFlightPlanExecutor;
    private static ExecutorService sFollowMeExecutor;
    private static ExecutorService sFlightDirectorExecutor;

    private ExecutorStore() {
    }

    @NonNull
    public static synchronized ExecutorService getAcademyExecutor() {
        // The check and the creation happen under the class lock, so a first call racing with
        // another cannot create a second thread for the same kind.
        if (sAcademyExecutor == null) {
            sAcademyExecutor = Executors.newSingleThreadExecutor();
        }
        return sAcademyExecutor;
    }

    /**
     * The service is handed out typed as a plain Executor, so callers of this getter can only
     * submit tasks, not shut it down or wait on futures.
     */
    @NonNull
    public static synchronized Executor getFtpDefaultExecutor() {
        if (sFtpDefaultExecutor == null) {
            sFtpDefaultExecutor = Executors.newSingleThreadExecutor();
        }
        return sFtpDefaultExecutor;
    }

    @NonNull
    public static synchronized Executor getEmbeddedFirmwareCopyExecutor() {
        if (sEmbeddedFirmwareCopyExecutor == null) {
            sEmbeddedFirmwareCopyExecutor = Executors.newSingleThreadExecutor();
        }
        return sEmbeddedFirmwareCopyExecutor;
    }

    @NonNull
    public static synchronized ExecutorService getFlightPlanExecutor() {
        if (sFlightPlanExecutor == null) {
            sFlightPlanExecutor = Executors.newSingleThreadExecutor();
        }
        return sFlightPlanExecutor;
    }

    @NonNull
    public static synchronized ExecutorService getFollowMeExecutor() {
        if (sFollowMeExecutor == null) {
            sFollowMeExecutor = Executors.newSingleThreadExecutor();
        }
        return sFollowMeExecutor;
    }

    @NonNull
    public static synchronized ExecutorService getFlightDirectorExecutor() {
        if (sFlightDirectorExecutor == null) {
            sFlightDirectorExecutor = Executors.newSingleThreadExecutor();
        }
        return sFlightDirectorExecutor;
    }
}
