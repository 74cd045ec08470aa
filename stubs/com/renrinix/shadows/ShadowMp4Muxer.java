package com.renrinix.shadows;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric shadow standing in for the platform's MP4 writer, on top of Robolectric's own muxer
 * shadow (which writes the samples' bytes one after the other): the file is laid out as MP4 boxes,
 * an "ftyp", each sample in an "mdat", and at the end the "moov" box with the movie header that
 * gives the duration (no track tables: no player here reads them).
 */
@Implements(MediaMuxer.class)
public class ShadowMp4Muxer extends ShadowMediaMuxer {

    /** The time of the first and of the last sample of each muxer, in microseconds. */
    private static final Map<Long, long[]> sTimes = new ConcurrentHashMap<>();

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int trackIndex, ByteBuffer buffer, int offset, int size,
                                                long presentationTimeUs, int flags) {
        try {
            DataOutputStream out = new DataOutputStream(stream(muxer));
            long[] times = sTimes.get(muxer);
            if (times == null) {
                times = new long[]{presentationTimeUs, presentationTimeUs};
                sTimes.put(muxer, times);
                out.writeInt(16);
                out.writeBytes("ftypisom");
                out.writeInt(0x200);
            }
            times[1] = Math.max(times[1], presentationTimeUs);
            byte[] data = new byte[size];
            ByteBuffer sample = buffer.duplicate();
            sample.position(offset);
            sample.get(data);
            out.writeInt(8 + size);
            out.writeBytes("mdat");
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void nativeStop(long muxer) {
        long[] times = sTimes.remove(muxer);
        if (times != null) {
            try {
                DataOutputStream out = new DataOutputStream(stream(muxer));
                out.writeInt(8 + 108);
                out.writeBytes("moov");
                out.writeInt(108);
                out.writeBytes("mvhd");
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(1000);
                out.writeInt((int) ((times[1] - times[0]) / 1000));
                out.writeInt(0x00010000);
                out.writeShort(0x0100);
                out.write(new byte[10]);
                int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
                for (int value : matrix) {
                    out.writeInt(value);
                }
                out.write(new byte[24]);
                out.writeInt(2);
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowMediaMuxer.nativeStop(muxer);
    }

    private static FileOutputStream stream(long muxer) {
        return ReflectionHelpers.callStaticMethod(ShadowMediaMuxer.class, "getStream",
                ClassParameter.from(long.class, muxer));
    }
}
