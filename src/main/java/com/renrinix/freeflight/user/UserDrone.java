package com.renrinix.freeflight.user;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

/**
 * A drone the user has connected.
 */
public class UserDrone extends UserProduct {

    UserDrone(@NonNull String uid, @NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name) {
        super(uid, product, name);
    }

    /**
     * Only the Bebop drones fly in FPV mode.
     */
    public boolean allowFpv() {
        return getProduct() == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE
                || getProduct() == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2;
    }
}
