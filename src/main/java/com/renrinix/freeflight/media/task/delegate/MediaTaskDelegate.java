package com.renrinix.freeflight.media.task.delegate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.freeflight.media.task.MediaTask;

/**
 * The work a {@link MediaTask} runs with the drone's media downloader.
 */
public interface MediaTaskDelegate {

    /**
     * Runs on the task's worker thread.
     */
    @NonNull
    ARDATATRANSFER_ERROR_ENUM execute(@NonNull MediaTask.MediaTaskActionListener task, @NonNull ARDataTransferMediasDownloader downloader);

    /**
     * Runs on the UI thread with what {@link #execute} published.
     */
    void postUpdate(@Nullable MediaTask.ProgressResult... values);

    /**
     * Runs on the UI thread once {@link #execute} has returned or the task was cancelled.
     */
    void postResult(@NonNull ARDATATRANSFER_ERROR_ENUM error, boolean canceled);
}
