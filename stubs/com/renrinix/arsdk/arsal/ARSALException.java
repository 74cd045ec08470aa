/* Stand-in for the drone SDK's system-abstraction exception. */
package com.renrinix.arsdk.arsal;

public class ARSALException extends Exception {

    public ARSALException(String message) {
        super(message);
    }
}
