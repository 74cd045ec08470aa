package com.renrinix.freeflight.core.video;

import android.support.annotation.NonNull;

/**
 * One picture as three I420 planes: Y of width x height, then U and V of half its width and
 * height.
 */
public class YUV420PlanarComponents {

    @NonNull
    private final byte[] mY;
    @NonNull
    private final byte[] mU;
    @NonNull
    private final byte[] mV;
    private final int mWidth;
    private final int mHeight;

    public YUV420PlanarComponents(@NonNull byte[] y, @NonNull byte[] u, @NonNull byte[] v, int width, int height) {
        mY = y;
        mU = u;
        mV = v;
        mWidth = width;
        mHeight = height;
    }

    /**
     * A black picture of this size.
     */
    public YUV420PlanarComponents(int width, int height) {
        this(new byte[width * height], newChroma(width, height), newChroma(width, height), width, height);
    }

    @NonNull
    private static byte[] newChroma(int width, int height) {
        final byte[] plane = new byte[(width / 2) * (height / 2)];
        java.util.Arrays.fill(plane, (byte) 128);
        return plane;
    }

    public int yWidth() {
        return mWidth;
    }

    public int yHeight() {
        return mHeight;
    }

    @NonNull
    public byte[] yData() {
        return mY;
    }

    @NonNull
    public byte[] uData() {
        return mU;
    }

    @NonNull
    public byte[] vData() {
        return mV;
    }
}
