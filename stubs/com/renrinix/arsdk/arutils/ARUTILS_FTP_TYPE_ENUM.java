/* Stand-in for the drone SDK's FTP server type enum. */
package com.renrinix.arsdk.arutils;

public enum ARUTILS_FTP_TYPE_ENUM {
    ARUTILS_FTP_TYPE_GENERIC
}
