package com.renrinix.freeflight.core.video.extracter;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Makes the YUVExtractor that reads the pictures of a decoder's output format.
 */
public final class YUVExtractorFactory {

    private YUVExtractorFactory() {
    }

    /**
     * @param codecName name of the decoder whose pictures are read, when its layout depends on it
     * @param format output format: colour format, width, height and optionally "stride"
     * @return the extractor, or null when the colour format is not one it reads
     */
    @Nullable
    public static YUVExtractor create(@Nullable String codecName, @NonNull MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
        switch (format.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return new PlanarYUVExtractor(width, height, Math.max(stride, width));
            default:
                return null;
        }
    }
}
