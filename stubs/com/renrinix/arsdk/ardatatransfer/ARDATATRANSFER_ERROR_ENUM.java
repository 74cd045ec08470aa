/* Stand-in for the drone SDK's data-transfer result enum. */
package com.renrinix.arsdk.ardatatransfer;

public enum ARDATATRANSFER_ERROR_ENUM {
    ARDATATRANSFER_OK,
    ARDATATRANSFER_ERROR,
    ARDATATRANSFER_ERROR_CANCELED
}
