package com.renrinix.freeflight.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renrinix.freeflight.purchase.ShadowPaidInventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    private int mChanges;

    @Test
    public void unpaidBillingOwnsNothingAndAPurchaseEndsUnpaid() {
        PurchaseManager manager = new PurchaseManager(RuntimeEnvironment.getApplication());
        manager.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isFlightPlanPurchased());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.registerListener(() -> mChanges++);
        manager.startFollowMePurchase(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isFollowMePurchased());
        // The flow ended without a purchase, so no new inventory was read.
        assertEquals(1, mChanges);
    }

    @Test
    @Config(shadows = ShadowPaidInventory.class)
    public void ownedItemsCountOnlyOnceTheInventoryIsReadAndUntilStop() {
        PurchaseManager manager = new PurchaseManager(RuntimeEnvironment.getApplication());
        manager.registerListener(() -> mChanges++);
        manager.start();
        assertFalse(manager.isFlightDirectorPurchased());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isFlightDirectorPurchased());
        assertEquals(2, mChanges);

        manager.stop();
        assertFalse(manager.isFlightDirectorPurchased());
    }
}
