package com.renrinix.arsdk.ardiscovery;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the drone SDK's product enum: the products the app names, each with a number that
 * getFromValue maps back. Not the SDK itself.
 */
public enum ARDISCOVERY_PRODUCT_ENUM {
    eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE(-1),
    ARDISCOVERY_PRODUCT_ARDRONE(0),
    ARDISCOVERY_PRODUCT_JS(1),
    ARDISCOVERY_PRODUCT_SKYCONTROLLER(2),
    ARDISCOVERY_PRODUCT_JS_EVO_LIGHT(3),
    ARDISCOVERY_PRODUCT_JS_EVO_RACE(4),
    ARDISCOVERY_PRODUCT_BEBOP_2(5),
    ARDISCOVERY_PRODUCT_EVINRUDE(6),
    ARDISCOVERY_PRODUCT_MINIDRONE(7),
    ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT(8),
    ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK(9),
    ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL(10),
    ARDISCOVERY_PRODUCT_MINIDRONE_DELOS3(11),
    ARDISCOVERY_PRODUCT_MINIDRONE_WINGX(12),
    ARDISCOVERY_PRODUCT_SKYCONTROLLER_2(13),
    ARDISCOVERY_PRODUCT_SKYCONTROLLER_2P(14),
    ARDISCOVERY_PRODUCT_SKYCONTROLLER_NG(15),
    ARDISCOVERY_PRODUCT_TINOS(16),
    ARDISCOVERY_PRODUCT_CHIMERA(17),
    ARDISCOVERY_PRODUCT_ANAFI4K(18),
    ARDISCOVERY_PRODUCT_MAX(19);

    private static final Map<Integer, ARDISCOVERY_PRODUCT_ENUM> VALUES = new HashMap<>();

    static {
        for (ARDISCOVERY_PRODUCT_ENUM product : values()) {
            VALUES.put(product.mValue, product);
        }
    }

    private final int mValue;

    ARDISCOVERY_PRODUCT_ENUM(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the product with that value, or null when no product has it
     */
    public static ARDISCOVERY_PRODUCT_ENUM getFromValue(int value) {
        return VALUES.get(value);
    }
}
