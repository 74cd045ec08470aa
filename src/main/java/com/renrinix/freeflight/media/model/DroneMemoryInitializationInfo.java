package com.renrinix.freeflight.media.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;

/**
 * What is needed to reach the media of a connected drone: the device, its media folder and the
 * phone folder its media are downloaded to.
 */
public class DroneMemoryInitializationInfo {

    @NonNull
    private final ARDiscoveryDeviceService mDeviceService;

    @NonNull
    private final ARDISCOVERY_PRODUCT_ENUM mProduct;

    @Nullable
    private final String mMassStoragePath;

    @NonNull
    private final String mLocalDirectory;

    @NonNull
    private final String mDroneKey;

    public DroneMemoryInitializationInfo(@NonNull ARDiscoveryDeviceService deviceService, @NonNull ARDISCOVERY_PRODUCT_ENUM product,
                                         @Nullable String massStoragePath, @NonNull String localDirectory, @NonNull String droneKey) {
        mDeviceService = deviceService;
        mProduct = product;
        mMassStoragePath = massStoragePath;
        mLocalDirectory = localDirectory;
        mDroneKey = droneKey;
    }

    @NonNull
    public ARDiscoveryDeviceService getDeviceService() {
        return mDeviceService;
    }

    @NonNull
    public ARDISCOVERY_PRODUCT_ENUM getProduct() {
        return mProduct;
    }

    /**
     * @return the drone's media folder, or null while the drone has not told it
     */
    @Nullable
    public String getMassStoragePath() {
        return mMassStoragePath;
    }

    @NonNull
    public String getLocalDirectory() {
        return mLocalDirectory;
    }

    /**
     * @return what identifies this drone among those the user flies (its serial)
     */
    @NonNull
    public String getDroneKey() {
        return mDroneKey;
    }
}
