package com.renrinix.freeflight.core.video.extracter;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Takes the Y, U and V planes (I420) out of a decoded frame laid out in a codec colour format,
 * dropping the row padding (stride).
 */
public abstract class YUVExtractor
{
    protected final int mWidth;
    protected final int mHeight;
    protected final int mStride;
    protected final byte[] mYData;
    protected final byte[] mUData;
    protected final byte[] mVData;

    protected YUVExtractor(int width, int height, int stride)
    {
        mWidth = width;
        mHeight = height;
        mStride = Math.max(stride, width);
        mYData = new byte[width * height];
        mUData = new byte[width / 2 * (height / 2)];
        mVData = new byte[width / 2 * (height / 2)];
    }

    /**
     * Reads the planes of the frame held by the buffer (from its position, plus the info's offset).
     */
    public void extract(MediaCodec.BufferInfo info, ByteBuffer pixels)
    {
        ByteBuffer buffer = pixels.duplicate();
        int base = buffer.position() + info.offset;
        for (int row = 0; row < mHeight; row++)
        {
            buffer.position(base + row * mStride);
            buffer.get(mYData, row * mWidth, mWidth);
        }
        extractChroma(buffer, base + mStride * mHeight);
    }

    /** Reads U and V from the chroma part of the frame, which starts at this index. */
    protected abstract void extractChroma(ByteBuffer buffer, int chromaStart);

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public byte[] getYData()
    {
        return mYData;
    }

    public byte[] getUData()
    {
        return mUData;
    }

    public byte[] getVData()
    {
        return mVData;
    }
}
