package com.renrinix.controller.video.decoder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.arstream2.ARStream2SessionMetadata;
import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.controller.stream.FrameUserData;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.controller.stream.UserMetadataDeserializer;

import java.util.Map;

/**
 * Stand-in for the drone SDK's video stream decoder (libarstream2 and MediaCodec). The application
 * sets the process-wide {@link #sUserMetadataDeserializer}; each frame's user data goes through it.
 * The device controller hands it the frames of the drone's stream, which the simulated drone sends
 * already decoded (I420); it splits them into their planes and gives them, with their metadata, to
 * the application's {@link Listener}.
 */
public class ARStream2MediaCodecVideoDecoder {

    @Nullable
    public static UserMetadataDeserializer sUserMetadataDeserializer;

    /**
     * Told of each decoded picture and of the metadata of each stream session.
     */
    public interface Listener {
        void onSessionMetadata(@NonNull ARStream2SessionMetadata metadata);

        void onFrameDecoded(@NonNull ARCodecsComponent[] components, long timestamp, boolean metadataAvailable,
                            float qW, float qX, float qY, float qZ, int width, int height,
                            @Nullable UserMetadata userMetadata);
    }

    @Nullable
    private static volatile Listener sListener;

    public static void setListener(@Nullable Listener listener) {
        sListener = listener;
    }

    /**
     * Decodes one I420 frame of the stream and hands it on, with the metadata found in its user data.
     */
    public static void decodeFrame(@NonNull byte[] i420, int width, int height, long timestamp, @Nullable byte[] userData) {
        final Listener listener = sListener;
        if (listener == null) {
            return;
        }
        final int lumaSize = width * height;
        final int chromaSize = lumaSize / 4;
        final byte[] y = new byte[lumaSize];
        final byte[] u = new byte[chromaSize];
        final byte[] v = new byte[chromaSize];
        System.arraycopy(i420, 0, y, 0, lumaSize);
        System.arraycopy(i420, lumaSize, u, 0, chromaSize);
        System.arraycopy(i420, lumaSize + chromaSize, v, 0, chromaSize);
        final ARCodecsComponent[] components = {
                new ARCodecsComponent(y, width),
                new ARCodecsComponent(u, width / 2),
                new ARCodecsComponent(v, width / 2)
        };
        final UserMetadata metadata = extractUserMetadata(userData);
        listener.onFrameDecoded(components, timestamp, false, 1f, 0f, 0f, 0f, width, height, metadata);
    }

    /**
     * Hands on the metadata of a new stream session.
     */
    public static void decodeSessionMetadata(@NonNull Map<String, String> metadata) {
        final Listener listener = sListener;
        if (listener != null) {
            listener.onSessionMetadata(new ARStream2SessionMetadata(metadata));
        }
    }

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
