/*
 * Copies an I420 picture out of a decoder's output buffer into three packed arrays, dropping each
 * row's padding. The Y plane is read first at the full stride, then U and V at half the stride,
 * width and height, each plane starting where the previous one ends. The arrays are made once and
 * overwritten by each extract call, so the getters return the latest picture.
 */
package com.renrinix.freeflight.core.video.extracter;

import android.media.MediaCodec;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Reads an I420 picture: the Y plane, then the U and V planes at half size, each row of a plane
 * taking stride (or stride / 2) bytes.
 */
class PlanarYUVExtractor implements YUVExtractor {

    private final int mWidth;
    private final int mHeight;
    private final int mStride;
    private final byte[] mY;
    private final byte[] mU;
    private final byte[] mV;

    PlanarYUVExtractor(int width, int height, int stride) {
        mWidth = width;
        mHeight = height;
        mStride = stride;
        mY = new byte[width * height];
        mU = new byte[width * height / 4];
        mV = new byte[width * height / 4];
    }

    @Override
    public void extract(@NonNull MediaCodec.BufferInfo info, @NonNull ByteBuffer buffer) {
        // With width 640, height 480 and stride 704, U starts 704 * 480 = 337920 bytes after
        // start, and V a further 352 * 240 = 84480 bytes on.
        int start = info.size > 0 ? info.offset : buffer.position();
        int chromaStart = start + mStride * mHeight;
        copyPlane(buffer, start, mStride, mY, mWidth, mHeight);
        copyPlane(buffer, chromaStart, mStride / 2, mU, mWidth / 2, mHeight / 2);
        copyPlane(buffer, chromaStart + (mStride / 2) * (mHeight / 2), mStride / 2, mV, mWidth / 2, mHeight / 2);
    }

    private static void copyPlane(ByteBuffer buffer, int start, int stride, byte[] plane, int width, int height) {
        // A duplicate has its own position, so the caller's buffer position is left as it was.
        ByteBuffer source = buffer.duplicate();
        for (int row = 0; row < height; row++) {
            source.position(start + row * stride);
            source.get(plane, row * width, width);
        }
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public byte[] getYData() {
        return mY;
    }

    @Override
    public byte[] getUData() {
        return mU;
    }

    @Override
    public byte[] getVData() {
        return mV;
    }
}
