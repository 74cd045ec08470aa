/*
 * Maps a discovery product to the icon drawn for its flights in the flight list.
 */
package com.renrinix.freeflight.home;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.R;

/**
 * Picks the picture shown for a product.
 */
public class DroneImageSelector {

    private DroneImageSelector() {
    }

    /**
     * The icon of a flight made with that product, in the flight list.
     */
    @DrawableRes
    public static int getMyFlightsImageId(@NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        // ARDRONE gets the bebop icon and the six minidrone products share one; every product not
        // listed falls to the bebop2 icon. A null product throws, as any switch on an enum does.
        switch (product) {
            case ARDISCOVERY_PRODUCT_ARDRONE:
                return R.drawable.my_flights_icn_bebop;
            case ARDISCOVERY_PRODUCT_MINIDRONE:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
            case ARDISCOVERY_PRODUCT_MINIDRONE_DELOS3:
            case ARDISCOVERY_PRODUCT_MINIDRONE_WINGX:
                return R.drawable.my_flights_icn_minidrone;
            default:
                return R.drawable.my_flights_icn_bebop2;
        }
    }
}
