/*
 * Checks PurchaseManager under ShadowPaidInventory. An owned item counts only after the main
 * looper has run the inventory read that start begins, and stop makes it count as not owned again.
 */
package com.renrinix.freeflight.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrinix.freeflight.purchase.ShadowPaidInventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    private int mChanges;

    @Test
    @Config(shadows = ShadowPaidInventory.class)
    public void ownedItemsCountOnlyOnceTheInventoryIsReadAndUntilStop() {
        PurchaseManager manager = new PurchaseManager(RuntimeEnvironment.getApplication());
        manager.registerListener(() -> mChanges++);
        manager.start();
        assertFalse(manager.isFlightDirectorPurchased());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isFlightDirectorPurchased());
        // Two listener calls by the time the inventory is read; the count is a field because the
        // lambda cannot change a local.
        assertEquals(2, mChanges);

        manager.stop();
        assertFalse(manager.isFlightDirectorPurchased());
    }
}
