/*
 * Stand-in for the drone SDK's data transfer library (ardatatransfer): per-media download end.
 */
package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferMediasDownloaderCompletionListener {
    void didMediaComplete(Object arg, ARDataTransferMedia media, ARDATATRANSFER_ERROR_ENUM error);
}
