/*
 * Fetches a single avatar bitmap, either through one cache file in the app cache directory or
 * decoded straight from a URL, as the caller's flag chooses. With caching on, getAvatar reads the
 * file first and downloads only when nothing decodable is there and a URL was given, then decodes
 * the newly written file. getAvatar and clearCache are static synchronized, so they lock on the
 * class and never run at the same time. The cache file name does not depend on the URL, so the
 * last stored avatar is returned for any URL until clearCache deletes it.
 */
package com.renrinix.freeflight.core.academy.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.freeflight.core.academy.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Avatar {

    private static final String TAG = "Avatar";

    /**
     * The one file name under context.getCacheDir() that reading, downloading and clearing all
     * use.
     */
    private final static String ACADEMY_AVATAR_CACHE_FILE = "avatar.jpg";

    @Nullable
    private static Bitmap getAvatarFromCache(@NonNull final Context context) {
        // Stays null when the file is absent or BitmapFactory cannot decode it, and either case
        // makes getAvatar try a download.
        Bitmap result = null;
        final File cacheFile = new File(context.getCacheDir(), ACADEMY_AVATAR_CACHE_FILE);
        if (cacheFile.exists()) {
            result = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        }
        return result;
    }

    /**
     * An IOException is only printed here, so getAvatar sees a failed download only when the
     * re-read from cache returns null.
     */
    private static void downloadAvatarInCache(@NonNull final Context context, @NonNull final String thumbUrl) {
        final File cacheFile = new File(context.getCacheDir(), ACADEMY_AVATAR_CACHE_FILE);
        InputStream inputStream = null;
        try {
            inputStream = new URL(thumbUrl).openStream();
            FileUtils.inputStreamToFile(inputStream, cacheFile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Nullable
    private static Bitmap getAvatarFromURL(@Nullable String thumbUrl) {
        Bitmap result = null;
        InputStream inputStream = null;
        try {
            inputStream = new URL(thumbUrl).openStream();
            result = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Nullable
    public static synchronized Bitmap getAvatar(
            @NonNull final Context context,
            @Nullable final String thumbUrl,
            final boolean iscacheAllowed) {
        Bitmap result;
        // When true the cache is read, then filled on a miss, then read again. When false the
        // network is used every time and the cache file is neither read nor written.
        if (iscacheAllowed) {
            result = getAvatarFromCache(context);
            if (result == null && thumbUrl != null) {
                downloadAvatarInCache(context, thumbUrl);
                result = getAvatarFromCache(context);
            }
        } else {
            result = getAvatarFromURL(thumbUrl);
        }
        return result;
    }

    /**
     * Failing to delete is only logged, so the old avatar may still be served on the next cached
     * call.
     */
    public static synchronized void clearCache(@NonNull final Context context) {
        final File cacheFile = new File(context.getCacheDir(), ACADEMY_AVATAR_CACHE_FILE);
        if (cacheFile.exists()) {
            if (!cacheFile.delete()) {
                Log.w(TAG, "clearCache, failed to delete file: " + cacheFile.getAbsolutePath());
            }
        }
    }
}
