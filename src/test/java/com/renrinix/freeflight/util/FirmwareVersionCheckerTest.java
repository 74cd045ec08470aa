/*
 * Tests how FirmwareVersionChecker reads the "firmware_checker" preferences. An update is due only
 * when the stored latest version is newer number by number, and it is mandatory only when the
 * running version is in the stored blacklist set. The key helpers give keys for each product the
 * update check asks about and null for the unknown enum value.
 */
package com.renrinix.freeflight.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionCheckerTest {

    private static final ARDISCOVERY_PRODUCT_ENUM BEBOP_2 = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPreferences = mContext.getSharedPreferences("firmware_checker", Context.MODE_PRIVATE);

    @Test
    public void anUpdateIsDueOnlyWhenAStoredVersionIsNewerNumberByNumber() {
        // With nothing stored for the product, no update is due.
        assertFalse(FirmwareVersionChecker.shouldUpdateProduct(mContext, BEBOP_2, "4.4.2"));

        mPreferences.edit().putString(FirmwareVersionChecker.getFirmwareSharedPrefNameFromProduct(BEBOP_2), "4.10.0").apply();

        // 10 is greater than 4 as a number, so 4.10.0 is newer than 4.4.2, though "4.10" sorts
        // before "4.4" as text.
        assertTrue(FirmwareVersionChecker.shouldUpdateProduct(mContext, BEBOP_2, "4.4.2"));
        // An equal version is not an update.
        assertFalse(FirmwareVersionChecker.shouldUpdateProduct(mContext, BEBOP_2, "4.10.0"));
        // A running version newer than the stored one, even with a "-rc2" suffix, is not an
        // update.
        assertFalse(FirmwareVersionChecker.shouldUpdateProduct(mContext, BEBOP_2, "4.10.1-rc2"));
        // Nothing is stored for CHIMERA, so no update is due.
        assertFalse(FirmwareVersionChecker.shouldUpdateProduct(mContext, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_CHIMERA, "1.0.0"));
    }

    @Test
    public void anUpdateIsMandatoryOnlyForABlacklistedVersion() {
        mPreferences.edit().putStringSet(FirmwareVersionChecker.getBlacklistSharedPrefNameFromProduct(BEBOP_2),
                new HashSet<>(Arrays.asList("4.0.4", "4.4.2"))).apply();

        // Mandatory only on an exact match in the set. A version not in it, or a null version, is
        // never mandatory.
        assertTrue(FirmwareVersionChecker.isProductUpdateMandatory(mContext, BEBOP_2, "4.4.2"));
        assertFalse(FirmwareVersionChecker.isProductUpdateMandatory(mContext, BEBOP_2, "4.4.3"));
        assertFalse(FirmwareVersionChecker.isProductUpdateMandatory(mContext, BEBOP_2, null));
    }

    @Test
    public void everyProductTheUpdateCheckAsksForHasKeysButNoProductHasNone() {
        // The six products the update check asks about must each have both a firmware key and a
        // blacklist key.
        for (ARDISCOVERY_PRODUCT_ENUM product : new ARDISCOVERY_PRODUCT_ENUM[]{ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
                BEBOP_2, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_TINOS}) {
            assertNotNull(FirmwareVersionChecker.getFirmwareSharedPrefNameFromProduct(product));
            assertNotNull(FirmwareVersionChecker.getBlacklistSharedPrefNameFromProduct(product));
        }
        // The unknown enum value has no firmware key.
        assertNull(FirmwareVersionChecker.getFirmwareSharedPrefNameFromProduct(ARDISCOVERY_PRODUCT_ENUM.eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE));
    }
}
