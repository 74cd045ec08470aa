/*
 * Stand-in for the Google Play in-app billing helper (IabHelper sample code): an owned item. The
 * billing stand-in never hands one out, since it sells nothing.
 */
package com.renrinix.freeflight.purchase.util;

/**
 * One owned in-app item, opaque to its callers.
 */
public class Purchase {
}
