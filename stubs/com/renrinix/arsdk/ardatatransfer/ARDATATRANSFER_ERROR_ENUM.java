/*
 * Stand-in for the drone SDK's data transfer library (ardatatransfer): its error codes.
 */
package com.renrinix.arsdk.ardatatransfer;

public enum ARDATATRANSFER_ERROR_ENUM {
    ARDATATRANSFER_OK,
    ARDATATRANSFER_ERROR,
    ARDATATRANSFER_ERROR_BAD_PARAMETER,
    ARDATATRANSFER_ERROR_NOT_INITIALIZED,
    ARDATATRANSFER_ERROR_CANCELED,
    ARDATATRANSFER_ERROR_FTP
}
