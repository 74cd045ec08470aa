package com.renrinix.freeflight.user;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

/**
 * A remote control the user has connected.
 */
public class UserRemoteCtrl extends UserProduct {

    UserRemoteCtrl(@NonNull String uid, @NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name) {
        super(uid, product, name);
    }

    /**
     * The SkyController 2 family holds the phone for FPV; the first SkyController does not.
     */
    public boolean allowFpv() {
        return getProduct() == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2
                || getProduct() == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2P
                || getProduct() == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_NG;
    }
}
