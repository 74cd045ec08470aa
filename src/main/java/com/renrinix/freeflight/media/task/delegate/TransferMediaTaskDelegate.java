/*
 * Queues each media object on a data-transfer downloader, runs the downloader's queue on the
 * calling thread, and passes the downloader's callbacks on to a listener. The progress and
 * completion callbacks fill pooled ProgressResult objects and pass them to the task's
 * publishProgress. postUpdate takes one ProgressResult at a time, forwards it to the listener and
 * counts finished items; after the last one it stops the queue thread. execute must come first,
 * since the callbacks ignore events until it sets the task listener. The listener is held weakly,
 * so updates are dropped once it has been garbage collected.
 */
package com.renrinix.freeflight.media.task.delegate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMedia;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloaderCompletionListener;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloaderProgressListener;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.media.MediaDateChecker;
import com.renrinix.freeflight.media.task.MediaTask;

import java.io.File;
import java.lang.ref.WeakReference;

public class TransferMediaTaskDelegate implements MediaTaskDelegate {

    public interface Listener {
        void onTransferringMediaObject(@Nullable ARMediaObject mediaObject, float progress);
        void onMediaObjectTransferComplete(@Nullable ARMediaObject mediaObject, boolean success);
        void onRequestCompleted(@NonNull ARDATATRANSFER_ERROR_ENUM error, boolean canceled);
    }

    @NonNull
    private final MediaManager mMediaManager;

    @NonNull
    private final WeakReference<Listener> mListenerRef;

    /**
     * Set by execute; until then both downloader callbacks ignore every event.
     */
    @Nullable
    private MediaTask.MediaTaskActionListener mTaskListener;

    @NonNull
    private final MediaDateChecker mMediaDateChecker = new MediaDateChecker();

    /**
     * Supplies the ProgressResult for each media object that the callbacks publish.
     */
    @NonNull
    private final MediaTask.ProgressResultPool mResultPool = new MediaTask.ProgressResultPool();

    @NonNull
    private final ARMediaObject[] mMediaObjects;

    /**
     * Items not yet finished. It starts at the array length and drops on each FINISHED update,
     * whether that item succeeded or failed. With an empty array it starts at zero and never
     * triggers the queue cancel.
     */
    private int mRemaining;

    /**
     * Kept so postUpdate can stop the queue thread after the last item finishes.
     */
    @Nullable
    private ARDataTransferMediasDownloader mDownloader;

    /**
     * The array reference is stored as passed. A null listener is accepted, and updates then reach
     * no one.
     */
    public TransferMediaTaskDelegate(@NonNull MediaManager mediaManager, @NonNull ARMediaObject[] mediaObjects, @Nullable Listener listener) {
        mMediaManager = mediaManager;
        mMediaObjects = mediaObjects;
        mRemaining = mediaObjects.length;
        mListenerRef = new WeakReference<>(listener);
    }

    @Override
    @NonNull
    public ARDATATRANSFER_ERROR_ENUM execute(@NonNull MediaTask.MediaTaskActionListener task, @NonNull ARDataTransferMediasDownloader downloader) {
        ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;

        mTaskListener = task;
        mDownloader = downloader;
        // Taken before queuing; if it is null, nothing runs the queue after queuing.
        Runnable downloaderRunnable = downloader.getDownloaderQueueRunnable();

        for (ARMediaObject entry : mMediaObjects) {
            // Cancellation stops further queuing, and items already queued stay in the queue.
            if (task.isCancelled()) {
                break;
            }
            try {
                // The media object is passed as the argument to both listeners so their callbacks
                // can map events back to it.
                downloader.addMediaToQueue(
                        entry.media,
                        progressListener,
                        entry,
                        completionListener,
                        entry
                );
            } catch (ARDataTransferException e) {
                e.printStackTrace();
                if (e.getError() != null) {
                    // result keeps the last queuing error, and execute returns it even when later
                    // items queue without error.
                    result = e.getError();
                } else {
                    result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR;
                }
                // The entry will never run, so it finishes here as failed and still counts down.
                completionListener.didMediaComplete(entry, entry.media, result);
            }
        }

        // Runs the queue synchronously, so execute returns only after run returns.
        if (!task.isCancelled() && downloaderRunnable != null) {
            downloaderRunnable.run();
        }

        return result;
    }

    @Override
    public void postUpdate(@Nullable MediaTask.ProgressResult... values) {
        Listener listener = mListenerRef.get();
        // Only updates carrying exactly one value are handled; anything else is ignored.
        if (listener != null && values != null && values.length == 1) {
            MediaTask.ProgressResult result = values[0];
            ARMediaObject mediaObject = result.getMediaObject();
            MediaTask.ProgressResult.State state = result.getState();
            if (state == MediaTask.ProgressResult.State.ONGOING) {
                listener.onTransferringMediaObject(mediaObject, result.getProgress());
            } else {
                if (state == MediaTask.ProgressResult.State.FINISHED) {
                    // Each item must finish exactly once, or the count reaches zero early or
                    // never. With three items, the third FINISHED update brings it to zero and
                    // cancels the queue thread.
                    mRemaining--;
                    if (mRemaining == 0 && mDownloader != null) {
                        mDownloader.cancelQueueThread();
                    }
                }
                // Success needs both the FINISHED state and an OK error. Any state other than
                // ONGOING or FINISHED reports failure without counting down.
                listener.onMediaObjectTransferComplete(
                        mediaObject,
                        state == MediaTask.ProgressResult.State.FINISHED
                        && result.getError() == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK
                );
            }
        }
    }

    @Override
    public void postResult(@NonNull ARDATATRANSFER_ERROR_ENUM error, boolean canceled) {
        Listener listener = mListenerRef.get();
        if (listener != null) {
            listener.onRequestCompleted(error, canceled);
        }
    }

    @NonNull
    private final ARDataTransferMediasDownloaderCompletionListener completionListener =
            new ARDataTransferMediasDownloaderCompletionListener() {
                @Override
                public void didMediaComplete(Object arg, ARDataTransferMedia media, ARDATATRANSFER_ERROR_ENUM error) {
                    // Events that arrive before execute, or that carry an argument that is not a
                    // media object, are dropped.
                    if (mTaskListener != null && arg instanceof ARMediaObject) {
                        MediaTask.ProgressResult result = mResultPool.obtainFrom((ARMediaObject) arg);
                        result.setState(MediaTask.ProgressResult.State.FINISHED);
                        if (error == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
                            // Progress uses a 0 to 100 scale, so a completed item is set to the
                            // top value.
                            result.setProgress(100.0f);

                            mMediaDateChecker.changeMediaDateIfNeeded(media);

                            File file = new File(media.getFilePath());
                            // Only a file present on disk is registered with the media manager; a
                            // missing file still reports success.
                            if (file.exists()) {
                                mMediaManager.addMedia(file);
                            }
                        } else {
                            // The error rides on the result, so postUpdate reports this item as
                            // failed.
                            result.setError(error);
                        }
                        mTaskListener.publishProgress(result);
                    }
                }
            };

    @NonNull
    private final ARDataTransferMediasDownloaderProgressListener progressListener =
            new ARDataTransferMediasDownloaderProgressListener() {
                @Override
                public void didMediaProgress(Object arg, ARDataTransferMedia media, float percent) {
                    // As with completion, events before execute or with an unexpected argument are
                    // dropped.
                    if (mTaskListener != null && arg instanceof ARMediaObject) {
                        MediaTask.ProgressResult result = mResultPool.obtainFrom((ARMediaObject) arg);
                        result.setState(MediaTask.ProgressResult.State.ONGOING);
                        // The percent is passed through as the downloader reports it, on the same
                        // 0 to 100 scale the completion path uses.
                        result.setProgress(percent);
                        mTaskListener.publishProgress(result);
                    }
                }
            };
}
