package com.renrinix.freeflight.flightdirector.util;

import com.renrinix.freeflight.BuildConfig;

/**
 * Tells whether this build of the app offers flight director.
 */
public class FlightDirectorManager {

    private FlightDirectorManager() {
    }

    public static boolean isAvailable() {
        return BuildConfig.FLIGHT_DIRECTOR_AVAILABLE;
    }
}
