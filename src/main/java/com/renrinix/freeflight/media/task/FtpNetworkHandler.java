/*
 * Opens two FTP sessions to the same device, with the same destination and FTP type: one for
 * listing files, one for queued transfers. The managers are set or cleared as a pair, so isOpen is
 * the only check callers need before using the getters. close releases whatever is held and can be
 * called again safely.
 */
package com.renrinix.freeflight.media.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arutils.ARUTILS_DESTINATION_ENUM;
import com.renrinix.arsdk.arutils.ARUTILS_FTP_TYPE_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

/**
 * The two FTP connections to a device that a transfer needs: one to list files, one to move them.
 */
public class FtpNetworkHandler {

    private static final String TAG = "FtpNetworkHandler";

    @Nullable
    private ARUtilsManager mListManager;

    @Nullable
    private ARUtilsManager mQueueManager;

    public FtpNetworkHandler(@NonNull Context context, @NonNull ARDiscoveryDeviceService deviceService,
                             @NonNull ARUTILS_DESTINATION_ENUM destination, @NonNull ARUTILS_FTP_TYPE_ENUM ftpType) {
        // If either initFtp throws, close disposes any manager already created, so no half-open
        // pair survives; a failure on the second initFtp also disposes the first manager.
        try {
            mListManager = new ARUtilsManager();
            mListManager.initFtp(context, deviceService, destination, ftpType);
            mQueueManager = new ARUtilsManager();
            mQueueManager.initFtp(context, deviceService, destination, ftpType);
        } catch (ARUtilsException e) {
            Log.e(TAG, "could not open FTP to " + deviceService, e);
            close();
        }
    }

    public boolean isOpen() {
        return mListManager != null && mQueueManager != null;
    }

    @Nullable
    public ARUtilsManager getListManager() {
        return mListManager;
    }

    @Nullable
    public ARUtilsManager getQueueManager() {
        return mQueueManager;
    }

    /**
     * Each field is checked before disposal, so a second call does nothing. Afterwards both
     * getters return null and isOpen is false.
     */
    public void close() {
        if (mListManager != null) {
            mListManager.dispose();
            mListManager = null;
        }
        if (mQueueManager != null) {
            mQueueManager.dispose();
            mQueueManager = null;
        }
    }
}
