/* Stand-in for the drone SDK's file-transfer exception. */
package com.renrinix.arsdk.arutils;

public class ARUtilsException extends Exception {

    public ARUtilsException(String message) {
        super(message);
    }
}
