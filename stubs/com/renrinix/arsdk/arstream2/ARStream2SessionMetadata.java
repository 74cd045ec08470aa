/*
 * Stand-in for the drone SDK's stream session metadata: named text values sent once per stream.
 */
package com.renrinix.arsdk.arstream2;

import java.util.HashMap;
import java.util.Map;

public class ARStream2SessionMetadata {

    private final Map<String, String> mValues = new HashMap<>();

    public ARStream2SessionMetadata(Map<String, String> values) {
        if (values != null) {
            mValues.putAll(values);
        }
    }

    public String getMetadata(String key) {
        return mValues.get(key);
    }
}
