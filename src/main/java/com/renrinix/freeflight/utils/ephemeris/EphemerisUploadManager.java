package com.renrinix.freeflight.utils.ephemeris;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;

/**
 * Keeps the GPS ephemeris upload going for the connected drone (identified by its serial and its
 * discovery service) between start and stop.
 */
public class EphemerisUploadManager {

    private static final String TAG = "EphemerisUploadManager";

    @NonNull
    private final Context mContext;
    @Nullable
    private String mProductSerial;
    @Nullable
    private ARDiscoveryDeviceService mDeviceService;

    public EphemerisUploadManager(@NonNull Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void start(@Nullable String productSerial, @NonNull ARDiscoveryDeviceService deviceService) {
        Log.d(TAG, "start for " + productSerial);
        mProductSerial = productSerial;
        mDeviceService = deviceService;
    }

    public synchronized void stop() {
        mProductSerial = null;
        mDeviceService = null;
    }

    /**
     * @return the serial of the drone being served, or null when stopped
     */
    @Nullable
    public synchronized String getProductSerial() {
        return mProductSerial;
    }
}
