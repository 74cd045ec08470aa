/*
 * Holds the fixed, read-only list of discovery product types this application supports, built once
 * when the class loads.
 */
package com.renrinix.freeflight.utils;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The drones this application declares to discovery (see MainApplication), remote controls aside.
 */
public class ProductsUtils {

    /**
     * Wrapped as unmodifiable, so a caller that tries to add or remove an entry gets an exception
     * instead of changing the list for everyone.
     */
    private static final List<ARDISCOVERY_PRODUCT_ENUM> SUPPORTED_PRODUCTS = Collections.unmodifiableList(Arrays.asList(
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_CHIMERA,
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ANAFI4K,
            ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE));

    @NonNull
    public static List<ARDISCOVERY_PRODUCT_ENUM> getSupportedProductList() {
        return SUPPORTED_PRODUCTS;
    }
}
