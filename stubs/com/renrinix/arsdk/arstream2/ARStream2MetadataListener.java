/*
 * Stand-in for the drone SDK's stream session metadata listener.
 */
package com.renrinix.arsdk.arstream2;

public interface ARStream2MetadataListener {
    void onSessionMetadata(ARStream2SessionMetadata sessionMetadata);
}
