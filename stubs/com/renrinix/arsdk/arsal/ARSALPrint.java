package com.renrinix.arsdk.arsal;

/**
 * Stand-in for the drone SDK's native log filter (libarsal). The SDK stand-ins log through
 * android.util.Log, so the level is ignored.
 */
public class ARSALPrint {

    public static void setMinimumLogLevel(ARSAL_PRINT_LEVEL_ENUM level) {
    }
}
