/*
 * Models the Chimera quadcopter by passing its fixed product value to QuadcopterModel, so it gets
 * that class's state handling and setting commands unchanged; the device controller may be null.
 */
package com.renrinix.freeflight.piloting.model.chimera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;

/**
 * The model of the Chimera quadcopter.
 */
public class ChimeraModel extends QuadcopterModel {

    public ChimeraModel(@NonNull String name, @Nullable ARDeviceController deviceController) {
        super(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_CHIMERA, name, deviceController);
    }
}
