/*
 * Stand-in for the native MP4 reader library (libmp4): opens an MP4 file and reads its file-level
 * metadata, the QuickTime "mdta" keys and values of the movie's meta box (moov/meta: keys + ilst).
 */
package com.renrinix.libmp4;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the file's box tree with findBox, from moov to meta, then to its keys and ilst children,
 * and pairs each ilst item's 1-based key index with the name read from keys. Each value is the
 * UTF-8 text after the 16-byte data box header, and a missing box gives an empty map.
 */
public class Libmp4 implements AutoCloseable {

    private final RandomAccessFile file;

    public Libmp4(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    public Map<String, String> getMetadata() throws IOException {
        Map<String, String> metadata = new HashMap<>();
        long[] moov = findBox(0, file.length(), "moov");
        long[] meta = moov == null ? null : findBox(moov[0] + 8, moov[1], "meta");
        if (meta == null) {
            return metadata;
        }
        long start = meta[0] + 8;
        long[] keysBox = findBox(start, meta[1], "keys");
        if (keysBox == null) {
            // an ISO meta box has version and flags before its children
            start += 4;
            keysBox = findBox(start, meta[1], "keys");
        }
        long[] ilst = findBox(start, meta[1], "ilst");
        if (keysBox == null || ilst == null) {
            return metadata;
        }
        List<String> keys = new ArrayList<>();
        file.seek(keysBox[0] + 12);
        int count = file.readInt();
        for (int i = 0; i < count; i++) {
            int size = file.readInt();
            file.skipBytes(4);
            byte[] name = new byte[size - 8];
            file.readFully(name);
            keys.add(new String(name, StandardCharsets.UTF_8));
        }
        long item = ilst[0] + 8;
        while (item + 8 <= ilst[1]) {
            file.seek(item);
            long size = file.readInt() & 0xffffffffL;
            int index = file.readInt();
            long[] data = findBox(item + 8, item + size, "data");
            if (data != null && index >= 1 && index <= keys.size()) {
                byte[] value = new byte[(int) (data[1] - data[0] - 16)];
                file.seek(data[0] + 16);
                file.readFully(value);
                metadata.put(keys.get(index - 1), new String(value, StandardCharsets.UTF_8));
            }
            if (size < 8) {
                break;
            }
            item += size;
        }
        return metadata;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    /** @return the start and end of the first box of this type between start and end, or null */
    private long[] findBox(long start, long end, String type) throws IOException {
        long position = start;
        byte[] name = new byte[4];
        while (position + 8 <= end) {
            file.seek(position);
            long size = file.readInt() & 0xffffffffL;
            file.readFully(name);
            if (size == 1) {
                size = file.readLong();
            } else if (size == 0) {
                size = end - position;
            }
            if (type.equals(new String(name, StandardCharsets.US_ASCII))) {
                return new long[]{position, Math.min(position + size, end)};
            }
            if (size < 8) {
                return null;
            }
            position += size;
        }
        return null;
    }
}
