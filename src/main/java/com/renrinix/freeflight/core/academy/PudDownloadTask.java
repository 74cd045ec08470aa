/*
 * Copies a drone folder over an open FTP handler into a local folder, as an AsyncTask whose
 * background step builds an ARDataTransferDataDownloader and runs its runnable on the task's own
 * thread. The downloader sits in a volatile field only while it works, so cancelTask can reach it
 * from another thread. The FTP handler is closed when the background step ends, whether or not
 * anything was downloaded. isUpToDate lets callers ask whether this task still serves a given
 * drone.
 */
package com.renrinix.freeflight.core.academy;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardatatransfer.ARDataTransferDataDownloader;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferDataDownloaderFileCompletionListener;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.freeflight.media.task.FtpNetworkHandler;

/**
 * Downloads the flight logs (.pud) of a drone into the academy folder, telling the listener of
 * each file.
 */
public class PudDownloadTask extends AsyncTask<Void, Void, Void> {

    @NonNull
    private final FtpNetworkHandler mFtpHandler;
    @NonNull
    private final ARDiscoveryDeviceService mDrone;
    @NonNull
    private final String mRemoteFolder;
    @NonNull
    private final String mLocalFolder;
    @NonNull
    private final ARDataTransferDataDownloaderFileCompletionListener mListener;
    /**
     * Set only while a download is in progress, and volatile so that cancelTask, called on another
     * thread, sees the current downloader.
     */
    @Nullable
    private volatile ARDataTransferDataDownloader mDownloader;

    public PudDownloadTask(@NonNull FtpNetworkHandler ftpHandler, @NonNull ARDiscoveryDeviceService drone,
                           @NonNull String remoteFolder, @NonNull String localFolder,
                           @NonNull ARDataTransferDataDownloaderFileCompletionListener listener) {
        mFtpHandler = ftpHandler;
        mDrone = drone;
        mRemoteFolder = remoteFolder;
        mLocalFolder = localFolder;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // When the handler is not open or the task was already cancelled, no downloader is built
        // and only the close below runs.
        if (mFtpHandler.isOpen() && !isCancelled()) {
            final ARDataTransferDataDownloader downloader = new ARDataTransferDataDownloader(
                    mFtpHandler.getListManager(), mFtpHandler.getQueueManager(), mRemoteFolder, mLocalFolder,
                    mListener, null);
            mDownloader = downloader;
            // Checked again because cancelTask may run between the first check and mDownloader
            // being set, and then it had no downloader to stop.
            if (!isCancelled()) {
                // Runs the download on this background thread and returns when it ends or
                // cancelThread stops it.
                downloader.getDownloaderRunnable().run();
            }
            // Disposed and cleared in every case, so a later cancelTask finds nothing to cancel.
            downloader.dispose();
            mDownloader = null;
        }
        // Reached on every path, including cancel and a handler that was never open.
        mFtpHandler.close();
        return null;
    }

    /**
     * Whether this task is downloading from that drone.
     */
    public boolean isUpToDate(@Nullable ARDiscoveryDeviceService drone) {
        // False once the task is cancelled or finished, so a caller knows a new task is needed for
        // the drone; a null drone gives false through equals.
        return mDrone.equals(drone) && !isCancelled() && getStatus() != Status.FINISHED;
    }

    public void cancelTask() {
        final ARDataTransferDataDownloader downloader = mDownloader;
        if (downloader != null) {
            downloader.cancelThread();
        }
        // cancel(false) does not interrupt the thread: a running download is stopped by
        // cancelThread above, and the flag makes doInBackground skip a download not yet started.
        cancel(false);
    }
}
