package com.renrinix.freeflight.core.video.extracter;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Builds the {@link YUVExtractor} for a decoded frame format: planar (I420) or semi-planar (NV12).
 */
public final class YUVExtractorFactory
{
    private YUVExtractorFactory()
    {
    }

    /**
     * @param codecName the decoder that gave the format, if known (not needed for the standard formats)
     * @param format colour format, width, height and the integer "stride"
     * @return the extractor, or null for a colour format it cannot read
     */
    @Nullable
    public static YUVExtractor create(@Nullable String codecName, MediaFormat format)
    {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = format.containsKey("stride") ? format.getInteger("stride") : width;
        switch (format.getInteger(MediaFormat.KEY_COLOR_FORMAT))
        {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return new YUVExtractor(width, height, stride)
                {
                    @Override
                    protected void extractChroma(ByteBuffer buffer, int chromaStart)
                    {
                        int chromaStride = mStride / 2;
                        int vStart = chromaStart + chromaStride * (mHeight / 2);
                        for (int row = 0; row < mHeight / 2; row++)
                        {
                            buffer.position(chromaStart + row * chromaStride);
                            buffer.get(mUData, row * (mWidth / 2), mWidth / 2);
                            buffer.position(vStart + row * chromaStride);
                            buffer.get(mVData, row * (mWidth / 2), mWidth / 2);
                        }
                    }
                };
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return new YUVExtractor(width, height, stride)
                {
                    @Override
                    protected void extractChroma(ByteBuffer buffer, int chromaStart)
                    {
                        for (int row = 0; row < mHeight / 2; row++)
                        {
                            for (int col = 0; col < mWidth / 2; col++)
                            {
                                int index = chromaStart + row * mStride + col * 2;
                                mUData[row * (mWidth / 2) + col] = buffer.get(index);
                                mVData[row * (mWidth / 2) + col] = buffer.get(index + 1);
                            }
                        }
                    }
                };
            default:
                return null;
        }
    }
}
