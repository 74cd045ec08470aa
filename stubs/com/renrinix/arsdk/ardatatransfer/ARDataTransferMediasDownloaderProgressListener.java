/*
 * Stand-in for the drone SDK's data transfer library (ardatatransfer): per-media download progress.
 */
package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferMediasDownloaderProgressListener {
    void didMediaProgress(Object arg, ARDataTransferMedia media, float percent);
}
