/*
 * Decides whether a path names a video or a photo by matching its end, ignoring case, against
 * fixed extension lists; a path that matches neither list is neither.
 */
package com.renrinix.freeflight.media;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Tells the kind of a media file from its extension.
 */
public class MediaType {

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".mov"};

    private static final String[] PHOTO_EXTENSIONS = {".jpg", ".jpeg", ".dng"};

    public static boolean isVideo(@Nullable String path) {
        return hasExtension(path, VIDEO_EXTENSIONS);
    }

    public static boolean isPhoto(@Nullable String path) {
        return hasExtension(path, PHOTO_EXTENSIONS);
    }

    /**
     * Null is false for both kinds. Lower-casing with Locale.US gives the same result on every
     * device, so "CLIP.MP4" matches ".mp4".
     */
    private static boolean hasExtension(@Nullable String path, String[] extensions) {
        if (path == null) {
            return false;
        }
        String lowerPath = path.toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (lowerPath.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
