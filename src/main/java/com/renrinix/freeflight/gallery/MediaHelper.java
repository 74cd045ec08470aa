/*
 * Finds a video's duration in milliseconds. It tries Android's MediaMetadataRetriever first. When
 * that gives nothing usable, readMp4Duration parses the MP4 box structure directly, using findBox
 * to walk sibling boxes. Both paths report failure as -1.
 */
package com.renrinix.freeflight.gallery;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.core.academy.MediaInfos;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads facts about a local media file.
 */
public class MediaHelper {

    /**
     * @return the duration of a video in milliseconds, or -1 when it cannot be read
     */
    public static long getMediaDuraction(@NonNull Context context, @NonNull MediaInfos mediaInfos) {
        // Stays -1 if the retriever throws or has no duration key, and that sends the lookup to
        // the MP4 parser.
        long duration = -1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mediaInfos.url);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) {
                duration = Long.parseLong(value);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // release is wrapped so that a failure there cannot lose a duration already read.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (duration < 0) {
            duration = readMp4Duration(mediaInfos.url);
        }
        return duration;
    }

    /**
     * Reads the duration from the movie header box (moov/mvhd) of an MP4 file; -1 if there is none.
     */
    static long readMp4Duration(@Nullable String path) {
        if (path == null) {
            return -1;
        }
        // try-with-resources closes the file on every path, including an IOException.
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long moov = findBox(file, 0, file.length(), "moov");
            if (moov >= 0) {
                // findBox leaves the file at moov's size field, so this reads moov's 32-bit size;
                // its children start 8 bytes in.
                long moovEnd = moov + (file.readInt() & 0xffffffffL);
                long mvhd = findBox(file, moov + 8, moovEnd, "mvhd");
                if (mvhd >= 0) {
                    file.seek(mvhd + 8);
                    int version = file.readUnsignedByte();
                    // After the version (1 byte) and flags (3 bytes) come the creation and
                    // modification times, 8 bytes each in version 1 and 4 bytes each otherwise.
                    file.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = file.readInt() & 0xffffffffL;
                    long units = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
                    if (timescale > 0) {
                        // Example: a timescale of 600 and 36000 units give 36000 * 1000 / 600 =
                        // 60000 ms.
                        return units * 1000 / timescale;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Finds the box of the given type between start and end; the file is left at its size field.
     */
    private static long findBox(@NonNull RandomAccessFile file, long start, long end, @NonNull String type) throws IOException {
        long position = start;
        // A full 8-byte header must fit in the range before it is read.
        while (position + 8 <= end) {
            file.seek(position);
            long size = file.readInt() & 0xffffffffL;
            byte[] name = new byte[4];
            file.readFully(name);
            // Size 1 means a 64-bit size follows the type; size 0 means the box runs to the end of
            // the range.
            if (size == 1) {
                size = file.readLong();
            } else if (size == 0) {
                size = end - position;
            }
            if (type.equals(new String(name, "US-ASCII"))) {
                file.seek(position);
                return position;
            }
            // A size below 8 would not move past the header, so the walk stops instead of looping.
            if (size < 8) {
                break;
            }
            position += size;
        }
        return -1;
    }
}
