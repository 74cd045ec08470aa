package com.renrinix.freeflight.purchase;

import com.renrinix.freeflight.purchase.util.Inventory;
import com.renrinix.freeflight.purchase.util.Purchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;

/**
 * Test only: makes the billing stand-in's inventory own the three paid features, as if the user had
 * bought them. Nothing outside the tests may do this.
 */
@Implements(Inventory.class)
public class ShadowPaidInventory {

    private static final List<String> PAID = Arrays.asList("com.renrinix.freeflight3.flightplan",
            "com.renrinix.freeflight3.followme", "com.renrinix.freeflight3.flightdirector");

    @Implementation
    protected Purchase getPurchase(String sku) {
        return PAID.contains(sku) ? new Purchase() : null;
    }
}
