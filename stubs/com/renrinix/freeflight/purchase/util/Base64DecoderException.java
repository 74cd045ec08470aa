/*
 * Stand-in for the Google Play in-app billing helper (IabHelper sample code): the Base64 decoder's
 * error.
 */
package com.renrinix.freeflight.purchase.util;

/**
 * Thrown when a string cannot be decoded.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
