package com.renrinix.controller.video.decoder;

import android.support.annotation.Nullable;

import com.renrinix.controller.stream.FrameUserData;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.controller.stream.UserMetadataDeserializer;

/**
 * Stand-in for the drone SDK's video stream decoder (libarstream2 and MediaCodec). The application
 * sets the process-wide {@link #sUserMetadataDeserializer}; each frame's user data goes through it.
 */
public class ARStream2MediaCodecVideoDecoder {

    @Nullable
    public static UserMetadataDeserializer sUserMetadataDeserializer;

    /**
     * The metadata that the deserializer finds in a frame's user data, or null without a
     * deserializer, user data or metadata. The data is handed over as the native decoder does, by
     * the handle of its memory, which is released afterwards.
     */
    @Nullable
    public static UserMetadata extractUserMetadata(@Nullable byte[] userData) {
        UserMetadataDeserializer deserializer = sUserMetadataDeserializer;
        if (deserializer == null || userData == null || userData.length == 0) {
            return null;
        }
        long handle = FrameUserData.attach(userData);
        try {
            return deserializer.extract(handle, userData.length);
        } finally {
            FrameUserData.release(handle);
        }
    }
}
