/*
 * Stand-in for the Google Play in-app billing helper's Base64 codec (IabHelper sample code). The
 * only caller hides the store's licence key with it; this stand-in decodes nothing, so the key
 * stays hidden: decode always throws.
 */
package com.renrinix.freeflight.purchase.util;

/**
 * Base64 codec of the billing helper.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Never decodes: always throws {@link Base64DecoderException}.
     */
    public static byte[] decode(String source) throws Base64DecoderException {
        throw new Base64DecoderException("Decoding is not part of the billing stand-in");
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
