/* Stand-in for the drone SDK's data-downloader callback (one call per flight log fetched). */
package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferDataDownloaderFileCompletionListener {
    void didDataDownloaderFileComplete(Object arg, String fileName, ARDATATRANSFER_ERROR_ENUM error);
}
