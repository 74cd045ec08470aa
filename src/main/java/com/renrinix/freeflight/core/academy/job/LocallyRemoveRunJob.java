/*
 * Removes a run from the phone as a SyncJob: process deletes its files and onFinish, on success,
 * tells the collection through the holder. The paths are built from the run's file name with the
 * JSON extension stripped.
 */
package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.core.academy.RunCollection;
import com.renrinix.freeflight.core.academy.RunInformation;
import com.renrinix.freeflight.core.academy.RunOfflineManager;

import java.io.File;

/**
 * Deletes a removed run's files from the phone: its summary, its details and any gzip left from
 * an upload, then drops it from the collection.
 */
public class LocallyRemoveRunJob extends SyncJob<RunInformation, Void> {

    @NonNull
    private final RunCollection.RunJobHolder mRunJobHolder;

    public LocallyRemoveRunJob(@NonNull final RunCollection.RunJobHolder jobHolder, @NonNull final Job.IJobExecutor jobExecutor) {
        super(jobHolder, jobExecutor);
        mRunJobHolder = jobHolder;
    }

    @Nullable
    @Override
    protected Void process(@NonNull RunInformation run) throws Exception {
        final String fileName = run.getFileName();
        // replace removes every occurrence of the extension, not just a trailing one; a name like
        // run plus the JSON extension gives run, and the gzip names are built from that.
        final String baseName = fileName.replace(RunOfflineManager.JSON_EXTENSION, "");
        final String[] paths = {
                run.getSummaryFilePath(),
                run.getRunDetailFilePath(),
                RunOfflineManager.RUN_DETAILS_FILES_PATH + baseName + RunOfflineManager.GZIP_EXTENSION,
                RunOfflineManager.RUN_DETAILS_FILES_PATH + baseName + RunOfflineManager.AIRTRAFFIC_EXTENSION
                        + RunOfflineManager.GZIP_EXTENSION
        };
        // Files already missing are skipped, so a second attempt after a partial delete can
        // finish.
        for (String path : paths) {
            final File file = new File(path);
            // A failed delete ends the loop with a non-dismissable error; files deleted before it
            // stay deleted, and the run stays in the collection.
            if (file.exists() && !file.delete()) {
                throw new JobException("LocallyRemoveRunJob", false);
            }
        }
        return null;
    }

    @Override
    protected void onFinish(@NonNull RunInformation run, @Nullable Void data, @Nullable Exception e) {
        if (e == null) {
            // The collection drops the run only on success; on error Job rolls it back instead.
            mRunJobHolder.getCollection().onLocallyRemoveSuccess(run);
        }
        super.onFinish(run, data, e);
    }
}
