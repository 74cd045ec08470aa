package com.renrinix.freeflight.piloting.model.dummy;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;

/**
 * The model that stands for no drone: it is never connected and sends nothing. The model store
 * holds it until a drone connects, so piloting can still open without a drone.
 */
public class DummyModel extends BebopModel {

    public DummyModel(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name) {
        super(product, name, null);
    }
}
