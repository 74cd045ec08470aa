/* Stand-in for the drone SDK's transfer destination enum. */
package com.renrinix.arsdk.arutils;

public enum ARUTILS_DESTINATION_ENUM {
    ARUTILS_DESTINATION_DRONE
}
