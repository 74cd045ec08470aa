package com.renrinix.arsdk.simulator;

import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJCompressor;
import org.libjpegturbo.turbojpeg.YUVImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the photo the simulated drone takes with its FLIR module: the visible picture of the
 * scene as a YCbCr 4:2:2 JPEG (encoded with TurboJPEG), followed by an APP1 segment "PARROT\0"
 * holding a 16-bit TIFF of the raw sensor counts and an XMP APP1 segment with the sensor's
 * calibration and the alignment of the two cameras.
 */
public final class SimulatedThermalPhoto {

    private static final String XMP_IDENTIFIER = "http://ns.adobe.com/xap/1.0/\0";

    private SimulatedThermalPhoto() {
    }

    /** Writes the photo of the scene at this time, with the cameras' alignment (pitch, yaw, roll). */
    public static void write(OutputStream out, long timeMs, float[] pitchYawRoll) throws IOException {
        final byte[] jpeg = visibleJpeg(timeMs);
        final byte[] thermal = segment(concat("PARROT\0".getBytes(StandardCharsets.US_ASCII), rawTiff(timeMs)));
        final byte[] xmp = segment(concat(XMP_IDENTIFIER.getBytes(StandardCharsets.US_ASCII),
                xmp(pitchYawRoll).getBytes(StandardCharsets.UTF_8)));
        // SOI, then the two segments, then the rest of the JPEG.
        out.write(jpeg, 0, 2);
        out.write(thermal);
        out.write(xmp);
        out.write(jpeg, 2, jpeg.length - 2);
    }

    private static byte[] visibleJpeg(long timeMs) throws IOException {
        final int width = SimulatedVideoStream.WIDTH;
        final int height = SimulatedVideoStream.HEIGHT;
        final byte[] i420 = SimulatedVideoStream.visiblePicture(timeMs);
        // 4:2:0 to 4:2:2: each chroma row serves two picture rows.
        final byte[] u = new byte[width / 2 * height];
        final byte[] v = new byte[width / 2 * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(i420, width * height + (row / 2) * (width / 2), u, row * (width / 2), width / 2);
            System.arraycopy(i420, width * height * 5 / 4 + (row / 2) * (width / 2), v, row * (width / 2), width / 2);
        }
        final byte[] y = new byte[width * height];
        System.arraycopy(i420, 0, y, 0, y.length);
        final YUVImage image = new YUVImage(new byte[][]{y, u, v}, new int[]{0, 0, 0}, width,
                new int[]{width, width / 2, width / 2}, height, TJ.SAMP_422);
        try (TJCompressor compressor = new TJCompressor()) {
            compressor.setSourceImage(image);
            compressor.setJPEGQuality(90);
            final byte[] compressed = compressor.compress(0);
            final byte[] jpeg = new byte[compressor.getCompressedSize()];
            System.arraycopy(compressed, 0, jpeg, 0, jpeg.length);
            return jpeg;
        }
    }

    /** @return a little-endian TIFF of one 16-bit strip: the counts the sensor gives for the scene */
    static byte[] rawTiff(long timeMs) {
        final int width = SimulatedVideoStream.THERMAL_WIDTH;
        final int height = SimulatedVideoStream.THERMAL_HEIGHT;
        final short[][] entries = {
                // tag, type (3 short, 4 long), value
                {256, 3, (short) width}, {257, 3, (short) height}, {258, 3, 16}, {259, 3, 1}, {262, 3, 1},
                {273, 4, 0}, {277, 3, 1}, {278, 3, (short) height}, {279, 4, 0}};
        final int dataOffset = 8 + 2 + entries.length * 12 + 4;
        final int dataSize = width * height * 2;
        final ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        tiff.write('I');
        tiff.write('I');
        le(tiff, 42, 2);
        le(tiff, 8, 4);
        le(tiff, entries.length, 2);
        for (short[] entry : entries) {
            le(tiff, entry[0], 2);
            le(tiff, entry[1], 2);
            le(tiff, 1, 4);
            final int value = entry[0] == 273 ? dataOffset : entry[0] == 279 ? dataSize : entry[2] & 0xFFFF;
            le(tiff, value, 4);
        }
        le(tiff, 0, 4);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                final double celsius = SimulatedVideoStream.sceneCelsius((col + 0.5) / width, (row + 0.5) / height, timeMs);
                le(tiff, (int) Math.round(SimulatedVideoStream.counts(celsius)), 2);
            }
        }
        return tiff.toByteArray();
    }

    private static String xmp(float[] pitchYawRoll) {
        return String.format(Locale.US, "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                        + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                        + "<rdf:Description rdf:about=\"\" xmlns:Parrot=\"http://ns.renrinix.com/drone/1.0/\""
                        + " Parrot:FLIR_CalibR=\"%s\" Parrot:FLIR_CalibB=\"%s\" Parrot:FLIR_CalibF=\"%s\""
                        + " Parrot:FLIR_CalibO=\"%s\" Parrot:FLIR_CalibTauWin=\"%s\" Parrot:FLIR_CalibTWin=\"%s\""
                        + " Parrot:FLIR_CalibTBg=\"%s\" Parrot:FLIR_CalibEmissivity=\"%s\""
                        + " Parrot:FLIR_OpticalCenterDiffPitch=\"%s\" Parrot:FLIR_OpticalCenterDiffYaw=\"%s\""
                        + " Parrot:FLIR_OpticalCenterDiffRoll=\"%s\" Parrot:FLIR_ScalingFactor=\"1.0\"/>"
                        + "</rdf:RDF></x:xmpmeta>",
                SimulatedVideoStream.CALIB_R, SimulatedVideoStream.CALIB_B, SimulatedVideoStream.CALIB_F,
                SimulatedVideoStream.CALIB_O, SimulatedVideoStream.CALIB_TAU_WIN, SimulatedVideoStream.CALIB_T_WIN,
                SimulatedVideoStream.CALIB_T_BG, SimulatedVideoStream.CALIB_EMISSIVITY,
                pitchYawRoll[0], pitchYawRoll[1], pitchYawRoll[2]);
    }

    /** @return an APP1 segment: marker, big-endian length (itself included), payload */
    private static byte[] segment(byte[] payload) {
        final int length = payload.length + 2;
        final byte[] segment = new byte[payload.length + 4];
        segment[0] = (byte) 0xFF;
        segment[1] = (byte) 0xE1;
        segment[2] = (byte) (length >> 8);
        segment[3] = (byte) length;
        System.arraycopy(payload, 0, segment, 4, payload.length);
        return segment;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        final byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
