package com.renrinix.freeflight.core.video.extracter;

import android.media.MediaCodec;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Takes a decoded picture out of a decoder's buffer as three planes, Y, U and V, without padding.
 */
public interface YUVExtractor {

    /**
     * Reads the picture held by the buffer, from info.offset when info.size is set, else from the
     * buffer's position.
     */
    void extract(@NonNull MediaCodec.BufferInfo info, @NonNull ByteBuffer buffer);

    int getWidth();

    int getHeight();

    byte[] getYData();

    byte[] getUData();

    byte[] getVData();
}
