package com.renrinix.arsdk.arsal;

/**
 * Stand-in for the drone SDK's native log filter (libarsal). The SDK stand-ins log through
 * android.util.Log, so only the level is kept.
 */
public class ARSALPrint {

    private static ARSAL_PRINT_LEVEL_ENUM sMinimumLogLevel;

    public static void setMinimumLogLevel(ARSAL_PRINT_LEVEL_ENUM level) {
        sMinimumLogLevel = level;
    }
}
