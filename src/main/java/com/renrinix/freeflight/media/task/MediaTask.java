/*
 * Runs a delegate's download work as an AsyncTask. execute runs on a worker thread with the
 * downloader and a listener, and every ProgressResult it publishes reaches postUpdate on the UI
 * thread. AsyncTask then calls either onPostExecute or onCancelled, and each of them calls
 * postResult once. The task owns the downloader: it is disposed on the UI thread whether the work
 * finished or was cancelled, so it must not be reused afterwards.
 */
package com.renrinix.freeflight.media.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight.media.task.delegate.MediaTaskDelegate;

/**
 * Runs a {@link MediaTaskDelegate} with the drone's media downloader on a worker thread and hands
 * its progress and result to the UI thread.
 */
public class MediaTask extends AsyncTask<Void, MediaTask.ProgressResult, ARDATATRANSFER_ERROR_ENUM> {

    /**
     * Gives the delegate AsyncTask's protected cancellation check and progress publishing without
     * handing it the task itself.
     */
    public interface MediaTaskActionListener {
        boolean isCancelled();

        void publishProgress(ProgressResult... results);
    }

    /**
     * Progress of one media object.
     */
    public static class ProgressResult {

        public enum State {
            ONGOING,
            FINISHED
        }

        @NonNull
        private final ARMediaObject mMediaObject;

        /**
         * A new result starts ONGOING, with progress 0 and no error, so the delegate only sets
         * what changed.
         */
        @NonNull
        private State mState = State.ONGOING;

        private float mProgress;

        @NonNull
        private ARDATATRANSFER_ERROR_ENUM mError = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;

        ProgressResult(@NonNull ARMediaObject mediaObject) {
            mMediaObject = mediaObject;
        }

        @NonNull
        public ARMediaObject getMediaObject() {
            return mMediaObject;
        }

        @NonNull
        public State getState() {
            return mState;
        }

        public void setState(@NonNull State state) {
            mState = state;
        }

        public float getProgress() {
            return mProgress;
        }

        public void setProgress(float progress) {
            mProgress = progress;
        }

        @NonNull
        public ARDATATRANSFER_ERROR_ENUM getError() {
            return mError;
        }

        public void setError(@NonNull ARDATATRANSFER_ERROR_ENUM error) {
            mError = error;
        }
    }

    /**
     * Hands out the results to publish. Results reach the UI thread later than they are published,
     * so each one handed out is a fresh instance that no later progress can overwrite.
     */
    public static class ProgressResultPool {

        @NonNull
        public ProgressResult obtainFrom(@NonNull ARMediaObject mediaObject) {
            return new ProgressResult(mediaObject);
        }
    }

    @NonNull
    private final MediaTaskDelegate mDelegate;

    @NonNull
    private final ARDataTransferMediasDownloader mDownloader;

    public MediaTask(@NonNull MediaTaskDelegate delegate, @NonNull ARDataTransferMediasDownloader downloader) {
        mDelegate = delegate;
        mDownloader = downloader;
    }

    /**
     * Stops the task: nothing more is queued and the downloader's queue stops.
     */
    public void cancelTask() {
        // cancel(false) does not interrupt the worker thread, so execute must poll isCancelled on
        // the listener. Stopping the downloader's queue thread is what ends a transfer already in
        // progress.
        cancel(false);
        mDownloader.cancelQueueThread();
    }

    @Override
    protected ARDATATRANSFER_ERROR_ENUM doInBackground(Void... voids) {
        return mDelegate.execute(mActionListener, mDownloader);
    }

    @Override
    protected void onProgressUpdate(ProgressResult... values) {
        mDelegate.postUpdate(values);
    }

    @Override
    protected void onPostExecute(ARDATATRANSFER_ERROR_ENUM error) {
        // The downloader is disposed before the delegate hears the result, so postResult must not
        // touch it.
        mDownloader.dispose();
        mDelegate.postResult(error, false);
    }

    @Override
    protected void onCancelled(@Nullable ARDATATRANSFER_ERROR_ENUM error) {
        mDownloader.dispose();
        // The error is whatever execute returned. When no result came back, for example when the
        // task was cancelled before the worker ran, it is null and CANCELED is reported instead.
        // canceled is true in both cases.
        mDelegate.postResult(error != null ? error : ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_CANCELED, true);
    }

    /**
     * The listener is built with the task, before the constructor body runs, so it is ready when
     * doInBackground hands it over. Both of its methods forward to the task.
     */
    @NonNull
    private final MediaTaskActionListener mActionListener = new MediaTaskActionListener() {
        @Override
        public boolean isCancelled() {
            return MediaTask.this.isCancelled();
        }

        @Override
        public void publishProgress(ProgressResult... results) {
            MediaTask.this.publishProgress(results);
        }
    };
}
