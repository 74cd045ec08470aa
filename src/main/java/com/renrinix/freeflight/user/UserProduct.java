package com.renrinix.freeflight.user;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

/**
 * A product the user has connected: its unique id (serial), its product type and its name.
 */
public class UserProduct {

    @NonNull
    private final String mUid;
    @NonNull
    private final ARDISCOVERY_PRODUCT_ENUM mProduct;
    @NonNull
    private final String mName;

    UserProduct(@NonNull String uid, @NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name) {
        mUid = uid;
        mProduct = product;
        mName = name;
    }

    @NonNull
    public String getUid() {
        return mUid;
    }

    @NonNull
    public ARDISCOVERY_PRODUCT_ENUM getProduct() {
        return mProduct;
    }

    @NonNull
    public String getName() {
        return mName;
    }
}
