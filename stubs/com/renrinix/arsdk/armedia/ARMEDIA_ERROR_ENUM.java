/*
 * Stand-in for the drone SDK's media library (armedia): its error codes.
 */
package com.renrinix.arsdk.armedia;

public enum ARMEDIA_ERROR_ENUM {
    ARMEDIA_ERROR
}
