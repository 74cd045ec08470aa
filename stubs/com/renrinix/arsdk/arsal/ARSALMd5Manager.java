/* Stand-in for the drone SDK's MD5 helper: a real MD5 over files, on java.security. */
package com.renrinix.arsdk.arsal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

    /** The MD5 of a file, as lower-case hex. */
    public synchronized String compute(String filePath) throws ARSALException {
        if (mDigest == null) {
            throw new ARSALException("disposed");
        }
        mDigest.reset();
        try (InputStream in = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                mDigest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new ARSALException(e.toString());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : mDigest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public void dispose() {
        mDigest = null;
    }
}
