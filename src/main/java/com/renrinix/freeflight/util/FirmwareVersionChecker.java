package com.renrinix.freeflight.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;

import java.util.Set;

/**
 * Compares a product's firmware version with what the update check stored in the preferences file
 * "firmware_checker": the latest version, and the versions that must be updated (black list).
 */
public class FirmwareVersionChecker {

    private static final String SHARED_PREFERENCES_NAME = "firmware_checker";
    private static final String FIRMWARE_KEY_PREFIX = "firmware_version_";
    private static final String BLACKLIST_KEY_PREFIX = "firmware_blacklist_";

    /**
     * @return whether a newer firmware than softwareVersion is known for the product
     */
    public static boolean shouldUpdateProduct(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product,
                                              @Nullable String softwareVersion) {
        String key = getFirmwareSharedPrefNameFromProduct(product);
        if (key == null || softwareVersion == null) {
            return false;
        }
        String latestVersion = getPreferences(context).getString(key, null);
        return latestVersion != null && compareVersions(latestVersion, softwareVersion) > 0;
    }

    /**
     * @return whether softwareVersion is black-listed for the product, so it must be updated
     */
    public static boolean isProductUpdateMandatory(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product,
                                                   @Nullable String softwareVersion) {
        String key = getBlacklistSharedPrefNameFromProduct(product);
        if (key == null || softwareVersion == null) {
            return false;
        }
        Set<String> blacklist = getPreferences(context).getStringSet(key, null);
        return blacklist != null && blacklist.contains(softwareVersion);
    }

    /**
     * @return the key of the product's latest firmware version, or null for a value that names no
     * product
     */
    @Nullable
    public static String getFirmwareSharedPrefNameFromProduct(@Nullable ARDISCOVERY_PRODUCT_ENUM product) {
        String id = getProductKey(product);
        return id != null ? FIRMWARE_KEY_PREFIX + id : null;
    }

    /**
     * @return the key of the product's black-listed firmware versions, or null for a value that
     * names no product
     */
    @Nullable
    public static String getBlacklistSharedPrefNameFromProduct(@Nullable ARDISCOVERY_PRODUCT_ENUM product) {
        String id = getProductKey(product);
        return id != null ? BLACKLIST_KEY_PREFIX + id : null;
    }

    @Nullable
    private static String getProductKey(@Nullable ARDISCOVERY_PRODUCT_ENUM product) {
        int productId = product != null ? ARDiscoveryService.getProductID(product) : 0;
        return productId != 0 ? String.format("%04x", productId) : null;
    }

    /**
     * Compares dotted versions number by number, e.g. 4.10.0 is newer than 4.9.2. Anything after a
     * '-' in a number is ignored.
     */
    static int compareVersions(@NonNull String first, @NonNull String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int difference = parseNumber(firstParts, i) - parseNumber(secondParts, i);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int parseNumber(@NonNull String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].split("-")[0].trim();
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
