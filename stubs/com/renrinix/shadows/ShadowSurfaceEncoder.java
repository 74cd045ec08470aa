package com.renrinix.shadows;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric shadow standing in for a hardware video encoder fed through its input surface, on top
 * of Robolectric's own codec shadow (the tests and the start list the encoder, listAvcEncoder). Robolectric's GL draws nothing, so a picture drawn
 * onto the input surface reaches the encoder as a sample that holds only its presentation time
 * (see ShadowEncoderEGL); the end of the input stream is a sample flagged so.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {

    /** The encoder of each input surface. */
    private static final Map<Surface, MediaCodec> sEncoders = new ConcurrentHashMap<>();

    @RealObject
    private MediaCodec mRealEncoder;

    /** Lists an H.264 encoder (up to 1080p, surface input) as a phone has one. */
    public static void listAvcEncoder() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1088)).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
    }

    /** As on a phone, a codec that is not listed cannot be made. */
    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (name == null) {
            throw new NullPointerException("no codec name");
        }
        if (!nameIsType) {
            boolean listed = false;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                listed |= info.getName().equals(name);
            }
            if (!listed) {
                throw new IllegalArgumentException("no codec " + name);
            }
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        sEncoders.put(surface, mRealEncoder);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(mRealEncoder, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * A frame drawn on this surface, shown at this time, reaches its encoder, if it has one. As on a
     * phone, where the encoder takes the frame at the swap and encodes it while the drawing thread
     * goes on, it reaches the encoder once the drawing thread has ended its render pass (swap and
     * report of the frame rendered), not from within it.
     */
    static void onFrameDrawn(Surface surface, final long presentationTimeUs) {
        final MediaCodec encoder = sEncoders.get(surface);
        if (encoder != null) {
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    queue(encoder, presentationTimeUs, 0);
                }
            });
        }
    }

    private static void queue(MediaCodec encoder, long presentationTimeUs, int flags) {
        int index = encoder.dequeueInputBuffer(1000000);
        if (index >= 0) {
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            input.putLong(presentationTimeUs);
            encoder.queueInputBuffer(index, 0, 8, presentationTimeUs, flags);
        }
    }
}
