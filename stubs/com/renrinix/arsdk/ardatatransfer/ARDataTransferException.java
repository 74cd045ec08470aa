/*
 * Stand-in for the drone SDK's data transfer library (ardatatransfer): its checked exception.
 */
package com.renrinix.arsdk.ardatatransfer;

public class ARDataTransferException extends Exception {

    private final ARDATATRANSFER_ERROR_ENUM error;

    public ARDataTransferException(ARDATATRANSFER_ERROR_ENUM error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public ARDATATRANSFER_ERROR_ENUM getError() {
        return error;
    }
}
