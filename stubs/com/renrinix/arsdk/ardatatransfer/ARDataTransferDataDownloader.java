/* Stand-in for the drone SDK's flight-log downloader: copies the drone's .pud files from its storage to the phone. */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Moves each flight log of {@code <remote>/academy/} on the drone into {@code <local>/academy/}:
 * a file is copied under a "downloading_" name, renamed when complete, then deleted from the drone,
 * and the listener is told of each one.
 */
public class ARDataTransferDataDownloader {

    private static final String LOG_FOLDER = "academy";
    private static final String DOWNLOADING_PREFIX = "downloading_";

    private final ARUtilsManager mFtpManager;
    private final String mRemoteDirectory;
    private final File mLocalDirectory;
    private final ARDataTransferDataDownloaderFileCompletionListener mListener;
    private final Object mArg;
    private volatile boolean mCanceled;

    public ARDataTransferDataDownloader(ARUtilsManager ftpListManager, ARUtilsManager ftpQueueManager,
                                        String remoteDirectory, String localDirectory,
                                        ARDataTransferDataDownloaderFileCompletionListener listener, Object arg) {
        mFtpManager = ftpQueueManager;
        mRemoteDirectory = remoteDirectory;
        mLocalDirectory = new File(localDirectory, LOG_FOLDER);
        mListener = listener;
        mArg = arg;
    }

    public Runnable getDownloaderRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                File[] logs;
                try {
                    logs = mFtpManager.resolve(mRemoteDirectory + "/" + LOG_FOLDER).listFiles();
                } catch (ARUtilsException e) {
                    return;
                }
                if (logs == null) {
                    return;
                }
                Arrays.sort(logs);
                mLocalDirectory.mkdirs();
                for (File log : logs) {
                    if (mCanceled) {
                        return;
                    }
                    if (!log.getName().endsWith(".pud")) {
                        continue;
                    }
                    File partial = new File(mLocalDirectory, DOWNLOADING_PREFIX + log.getName());
                    ARDATATRANSFER_ERROR_ENUM result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
                    try {
                        Files.copy(log.toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        Files.move(partial.toPath(), new File(mLocalDirectory, log.getName()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        log.delete();
                    } catch (IOException e) {
                        partial.delete();
                        result = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR;
                    }
                    mListener.didDataDownloaderFileComplete(mArg, log.getName(), result);
                }
            }
        };
    }

    public void cancelThread() {
        mCanceled = true;
    }

    public void dispose() {
        mCanceled = true;
    }
}
