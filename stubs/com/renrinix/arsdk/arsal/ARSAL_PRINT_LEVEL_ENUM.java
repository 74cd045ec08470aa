package com.renrinix.arsdk.arsal;

/**
 * Stand-in for the drone SDK's native log levels (libarsal).
 */
public enum ARSAL_PRINT_LEVEL_ENUM {
    ARSAL_PRINT_VERBOSE
}
