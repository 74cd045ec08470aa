package com.renrinix.arsdk.armedia;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the drone SDK's MP4 atom helper (libarmedia): reads the drone's "pvat" atom, the
 * JSON text (product id, media date, uuid) that the drone writes in a video's moov/udta box, and
 * writes one into an exported video.
 */
public class ARMediaVideoAtoms {

    private ARMediaVideoAtoms() {
    }

    /**
     * @return the JSON text of the video's pvat atom, or null when the file has none or cannot be read
     */
    public static String getPvat(String mp4Path) {
        try (RandomAccessFile file = new RandomAccessFile(mp4Path, "r")) {
            long[] moov = findBox(file, 0, file.length(), "moov");
            long[] udta = moov == null ? null : findBox(file, moov[0] + 8, moov[1], "udta");
            long[] pvat = udta == null ? null : findBox(file, udta[0] + 8, udta[1], "pvat");
            if (pvat == null) {
                return null;
            }
            byte[] json = new byte[(int) (pvat[1] - pvat[0] - 8)];
            file.seek(pvat[0] + 8);
            file.readFully(json);
            return new String(json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Appends a pvat atom (product id, media date, run date and a uuid, as the drone writes them) to
     * the video's moov box, the last box of the file, and grows the boxes that hold it.
     */
    public static void writePvat(String mp4Path, ARDISCOVERY_PRODUCT_ENUM product, String date) {
        try (RandomAccessFile file = new RandomAccessFile(mp4Path, "rw")) {
            long[] moov = findBox(file, 0, file.length(), "moov");
            if (moov == null || moov[1] != file.length()) {
                return;
            }
            String json = "{\"product_id\":\"" + String.format("%04x", ARDiscoveryService.getProductID(product))
                    + "\",\"media_date\":\"" + date + "\",\"run_date\":\"" + date
                    + "\",\"uuid\":\"" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US) + "\"}";
            byte[] text = json.getBytes(StandardCharsets.UTF_8);
            file.seek(file.length());
            file.writeInt(8 + 8 + text.length);
            file.writeBytes("udta");
            file.writeInt(8 + text.length);
            file.writeBytes("pvat");
            file.write(text);
            file.seek(moov[0]);
            file.writeInt((int) (moov[1] - moov[0] + 16 + text.length));
        } catch (IOException e) {
            // the video stays without its atom
        }
    }

    /** @return the start and end of the first box of this type between start and end, or null */
    private static long[] findBox(RandomAccessFile file, long start, long end, String type) throws IOException {
        long position = start;
        byte[] name = new byte[4];
        while (position + 8 <= end) {
            file.seek(position);
            long size = file.readInt() & 0xffffffffL;
            file.readFully(name);
            if (size < 8) {
                return null;
            }
            if (type.equals(new String(name, StandardCharsets.US_ASCII))) {
                return new long[]{position, Math.min(position + size, end)};
            }
            position += size;
        }
        return null;
    }
}
