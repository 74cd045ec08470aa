package com.renrinix.arsdk.arsync;

/**
 * Stand-in for the drone SDK's ARSync error.
 */
public class ARSyncException extends Exception {

    public ARSyncException(String message) {
        super(message);
    }
}
