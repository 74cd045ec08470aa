package com.renrinix.freeflight.media;

import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.media.model.DroneMemoryInitializationInfo;

/**
 * Builds the access to a drone's media from its model.
 */
public class DroneMemoryInitializationInfoBuilder {

    /**
     * @param deviceService the device to reach, or null for the model's own
     * @return null when there is no connected drone to reach
     */
    @Nullable
    public static DroneMemoryInitializationInfo build(@Nullable DroneModel droneModel, @Nullable ARDiscoveryDeviceService deviceService) {
        if (droneModel == null || !droneModel.getConnectionState().isDroneConnected()) {
            return null;
        }
        ARDiscoveryDeviceService service = deviceService != null ? deviceService : droneModel.getDiscoveryDeviceService();
        ARDISCOVERY_PRODUCT_ENUM product = droneModel.getProduct();
        if (service == null || product == null) {
            return null;
        }
        String droneKey = droneModel.getProductSerial() != null ? droneModel.getProductSerial() : service.getName();
        return new DroneMemoryInitializationInfo(service, product, droneModel.getMassStoragePath(),
                MediaManager.getProductMediaDirectory(product).getAbsolutePath(), droneKey);
    }
}
