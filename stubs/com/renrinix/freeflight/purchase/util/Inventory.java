/*
 * Stand-in for the Google Play in-app billing helper (IabHelper sample code): the items the user
 * owns. The billing stand-in's inventory stays empty.
 */
package com.renrinix.freeflight.purchase.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned items by SKU, as read from the store.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /**
     * Returns the purchase of the SKU, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Forgets a purchase locally, e.g. after it was consumed.
     */
    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
