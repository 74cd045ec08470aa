package com.renrinix.freeflight.piloting.model.fixedwing;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.piloting.model.rccontroller.RcControllerModel;

/**
 * The model of a fixed-wing drone, which can also carry a receiver for a hobby remote.
 */
public class FixedWingModel extends DroneModel {

    public FixedWingModel(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name,
                          @NonNull ARDeviceController deviceController) {
        super(product, name, deviceController);
        setRcControllerModel(new RcControllerModel(deviceController));
    }
}
