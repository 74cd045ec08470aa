package com.renrinix.arsdk.simulator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Stand-in for the drone's video recorder: it writes the frames of its stream to an MP4 file, one
 * mdat sample a frame (size, time in microseconds from the start, width, height, the frame's thermal
 * metadata with its length, then the I420 picture deflated), and at the end the moov box: the movie
 * header with the duration, the "pvat" atom (product, dates, uuid) in udta, and the thermal keys in
 * the "mdta" meta box (metadata version, camera alignment, scale factor). The stand-in player
 * (net.akaaba.libpdraw.Pdraw) reads these files.
 */
final class SimulatedVideoRecording {

    private final File mFile;
    private final String mPvat;
    private final Map<String, String> mMetadata = new LinkedHashMap<>();
    private final ByteArrayOutputStream mSamples = new ByteArrayOutputStream();
    private long mStartUs = -1;
    private long mLastUs;

    SimulatedVideoRecording(File file, String pvat, float[] pitchYawRoll) {
        mFile = file;
        mPvat = pvat;
        mMetadata.put("com.renrinix.thermal.metaversion", "1");
        mMetadata.put("com.renrinix.thermal.alignment", pitchYawRoll[1] + "," + pitchYawRoll[0] + "," + pitchYawRoll[2]);
        mMetadata.put("com.renrinix.thermal.scalefactor", "1.0");
    }

    /** Adds a frame of the stream; frames without thermal metadata are left out. */
    void addFrame(byte[] i420, int width, int height, long timestampUs, byte[] userData) {
        if (userData == null) {
            return;
        }
        if (mStartUs < 0) {
            mStartUs = timestampUs;
        }
        mLastUs = timestampUs - mStartUs;
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(i420);
        deflater.finish();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) {
            picture.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        DataOutputStream out = new DataOutputStream(mSamples);
        try {
            out.writeInt(8 + 12 + userData.length + picture.size());
            out.writeLong(mLastUs);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(userData.length);
            out.write(userData);
            picture.writeTo(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the file. */
    void finish() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mFile))) {
            out.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
                    "isommp41".getBytes(StandardCharsets.US_ASCII)));
            out.writeInt(8 + mSamples.size());
            out.writeBytes("mdat");
            mSamples.writeTo(out);
            out.write(box("moov", movieHeader(), box("udta", box("pvat", utf8(mPvat))), meta()));
        }
    }

    private byte[] movieHeader() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt((int) (mLastUs / 1000));
        out.writeInt(0x00010000);
        out.writeShort(0x0100);
        out.write(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : matrix) {
            out.writeInt(value);
        }
        out.write(new byte[24]);
        out.writeInt(1);
        return box("mvhd", bytes.toByteArray());
    }

    private byte[] meta() throws IOException {
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        DataOutputStream keysOut = new DataOutputStream(keys);
        keysOut.writeInt(0);
        keysOut.writeInt(mMetadata.size());
        int index = 1;
        for (Map.Entry<String, String> entry : mMetadata.entrySet()) {
            keys.write(box("mdta", utf8(entry.getKey())));
            byte[] data = box("data", new byte[]{0, 0, 0, 1, 0, 0, 0, 0}, utf8(entry.getValue()));
            DataOutputStream itemOut = new DataOutputStream(items);
            itemOut.writeInt(8 + data.length);
            itemOut.writeInt(index++);
            itemOut.write(data);
        }
        byte[] handler = new byte[25];
        System.arraycopy("mdta".getBytes(StandardCharsets.US_ASCII), 0, handler, 8, 4);
        return box("meta", box("hdlr", handler), box("keys", keys.toByteArray()), box("ilst", items.toByteArray()));
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.writeInt(size);
        out.writeBytes(type);
        for (byte[] part : parts) {
            out.write(part);
        }
        return bytes.toByteArray();
    }
}
