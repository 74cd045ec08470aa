/* Stand-in for the drone SDK's MD5 helper: a java.security MD5 digest, created, reset and disposed of. */
package com.renrinix.arsdk.arsal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ARSALMd5Manager {

    private MessageDigest mDigest;

    public ARSALMd5Manager() throws ARSALException {
        try {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ARSALException(e.toString());
        }
    }

    public void init() throws ARSALException {
        if (mDigest == null) {
            throw new ARSALException("disposed");
        }
        mDigest.reset();
    }

    public void dispose() {
        mDigest = null;
    }
}
