package com.renrinix.arsdk.metadatathermal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the binary layout of the thermal metadata that the drone attaches to each video
 * frame (libmetadatathermal): the fields of {@link MetadataThermal} in order, big-endian, arrays
 * prefixed by their length. The simulated drone writes it; the deserializer's native stand-in
 * reads it back.
 */
public final class MetadataThermalFormat {

    private MetadataThermalFormat() {
    }

    public static byte[] write(MetadataThermal metadata) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(metadata.getVersion());
            out.writeInt(metadata.getGainMode().ordinal());
            out.writeDouble(metadata.getCalibR());
            out.writeDouble(metadata.getCalibB());
            out.writeDouble(metadata.getCalibF());
            out.writeDouble(metadata.getCalibO());
            out.writeDouble(metadata.getCalibTauWin());
            out.writeDouble(metadata.getCalibTWin());
            out.writeDouble(metadata.getCalibTBg());
            out.writeDouble(metadata.getCalibEmissivity());
            out.writeInt(metadata.getMin());
            out.writeInt(metadata.getMax());
            float[] quat = metadata.getAttitudeReferenceQuat();
            out.writeInt(quat.length);
            for (float value : quat) {
                out.writeFloat(value);
            }
            float[] angles = metadata.getCamAngles();
            out.writeInt(angles.length);
            for (float value : angles) {
                out.writeFloat(value);
            }
            long[] timestamps = metadata.getCamAnglesTimestamps();
            out.writeInt(timestamps.length);
            for (long value : timestamps) {
                out.writeLong(value);
            }
            out.writeInt(metadata.getJpegData().length);
            out.write(metadata.getJpegData());
            out.writeInt(metadata.getFrameState().ordinal());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the fields back in the order and types of MetadataThermalDeserializer's
     * onMetadataAvailable, after its success flag.
     */
    public static Object[] read(byte[] data, int size) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, size));
        Object[] fields = new Object[17];
        fields[0] = in.readInt();
        fields[1] = in.readInt();
        for (int i = 2; i < 10; i++) {
            fields[i] = in.readDouble();
        }
        fields[10] = in.readInt();
        fields[11] = in.readInt();
        float[] quat = new float[in.readInt()];
        for (int i = 0; i < quat.length; i++) {
            quat[i] = in.readFloat();
        }
        fields[12] = quat;
        float[] angles = new float[in.readInt()];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = in.readFloat();
        }
        fields[13] = angles;
        long[] timestamps = new long[in.readInt()];
        for (int i = 0; i < timestamps.length; i++) {
            timestamps[i] = in.readLong();
        }
        fields[14] = timestamps;
        byte[] jpeg = new byte[in.readInt()];
        in.readFully(jpeg);
        fields[15] = jpeg;
        fields[16] = in.readInt();
        return fields;
    }
}
