package com.renrinix.freeflight.core.academy;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.armedia.ARMEDIA_ERROR_ENUM;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight.media.MediaType;
import com.renrinix.freeflight.utils.ProductsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The local media library: the photos and videos in the phone's DCIM folder of each product,
 * where the drone's media are downloaded and the thermal exports are written.
 */
public class MediaManager {

    private static final String TAG = "MediaManager";

    /** Media names hold their date, as 2016-08-25T132740+0200. */
    private static final Pattern DATE_IN_NAME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{6}[+-]\\d{4}");

    private static final String KEY_MEDIA_DATE = "media_date";

    private static final String KEY_RUN_UUID = "uuid";

    private static final String READ_COUNT_PREFS = "drone_memory_read_counts";

    /**
     * Told of the result of a request on the UI thread, as long as its owner is alive.
     */
    public static abstract class MediaRequestListener {

        @NonNull
        protected final WeakReference<Object> mWeakReference;

        public MediaRequestListener(@NonNull Object ref) {
            mWeakReference = new WeakReference<>(ref);
        }

        public abstract void onSuccess(@Nullable Object result);

        public abstract void onError(@NonNull ARMEDIA_ERROR_ENUM error);
    }

    @NonNull
    private final Context mContext;

    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @NonNull
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /** What was read from each file, by path, so a file is parsed once. */
    @NonNull
    private final Map<String, MediaInfos> mMediaCache = new HashMap<>();

    public MediaManager(@NonNull Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @return the folder where the media of this product are kept, such as DCIM/Bebop 2
     */
    @NonNull
    public static File getProductMediaDirectory(@NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                ARDiscoveryService.getProductName(product));
    }

    /**
     * Adds a new file to the library (a download or an export) and makes it known to the system.
     */
    public void addMedia(@NonNull File file) {
        MediaInfos mediaInfos = readMediaInfos(file, getProductOfDirectory(file.getParentFile()));
        if (mediaInfos != null) {
            synchronized (mMediaCache) {
                mMediaCache.put(file.getAbsolutePath(), mediaInfos);
            }
            MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    /**
     * Removes a local media from the phone.
     *
     * @return true if the file is gone
     */
    public boolean deleteMedia(@NonNull MediaInfos mediaInfos) {
        File file = new File(mediaInfos.url);
        boolean deleted = file.delete() || !file.exists();
        if (deleted) {
            synchronized (mMediaCache) {
                mMediaCache.remove(file.getAbsolutePath());
            }
            MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
        }
        return deleted;
    }

    /**
     * Lists, off the UI thread, the local media of these products and types, and hands an
     * ArrayList of {@link MediaInfos} to the listener.
     */
    public void requestAllLocalMediasForProducts(@NonNull final MediaRequestListener listener,
                                                 @NonNull final List<ARDISCOVERY_PRODUCT_ENUM> products,
                                                 @NonNull final List<MEDIA_TYPE_ENUM> types) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<MediaInfos> result = null;
                try {
                    result = getLocalMedias(products, types);
                } catch (RuntimeException e) {
                    Log.e(TAG, "requestAllLocalMediasForProducts", e);
                }
                final ArrayList<MediaInfos> medias = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener.mWeakReference.get() != null) {
                            if (medias != null) {
                                listener.onSuccess(medias);
                            } else {
                                listener.onError(ARMEDIA_ERROR_ENUM.ARMEDIA_ERROR);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * @return how many of this drone's media the user has seen in its memory
     */
    public int getReadMediaCount(@NonNull String droneKey) {
        return mContext.getSharedPreferences(READ_COUNT_PREFS, Context.MODE_PRIVATE).getInt(droneKey, 0);
    }

    public void setReadMediaCount(@NonNull String droneKey, int count) {
        mContext.getSharedPreferences(READ_COUNT_PREFS, Context.MODE_PRIVATE).edit().putInt(droneKey, count).apply();
    }

    /**
     * @return how many photos of this run are on the phone, or -1 if the run is unknown
     */
    public int getNumberOfCaptures(@Nullable String runUuid, int runCaptures) {
        return countRunMedias(runUuid, runCaptures, MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO);
    }

    /**
     * @return how many videos of this run are on the phone, or -1 if the run is unknown
     */
    public int getNumberOfVideos(@Nullable String runUuid, int runVideos) {
        return countRunMedias(runUuid, runVideos, MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO);
    }

    private int countRunMedias(@Nullable String runUuid, int runCount, @NonNull MEDIA_TYPE_ENUM type) {
        if (runUuid == null || runCount < 0) {
            return -1;
        }
        int count = 0;
        if (runCount > 0) {
            for (MediaInfos mediaInfos : getLocalMedias(ProductsUtils.getSupportedProductList(), Collections.singletonList(type))) {
                if (runUuid.equalsIgnoreCase(mediaInfos.runUuid)) {
                    count++;
                }
            }
        }
        return count;
    }

    @WorkerThread
    @NonNull
    ArrayList<MediaInfos> getLocalMedias(@NonNull List<ARDISCOVERY_PRODUCT_ENUM> products, @NonNull List<MEDIA_TYPE_ENUM> types) {
        ArrayList<MediaInfos> medias = new ArrayList<>();
        for (ARDISCOVERY_PRODUCT_ENUM product : products) {
            File[] files = getProductMediaDirectory(product).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                MediaInfos mediaInfos;
                synchronized (mMediaCache) {
                    mediaInfos = mMediaCache.get(file.getAbsolutePath());
                }
                if (mediaInfos == null) {
                    mediaInfos = readMediaInfos(file, product);
                    if (mediaInfos == null) {
                        continue;
                    }
                    synchronized (mMediaCache) {
                        mMediaCache.put(file.getAbsolutePath(), mediaInfos);
                    }
                }
                MEDIA_TYPE_ENUM type = mediaInfos.isAVideo ? MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO : MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO;
                if (types.contains(type)) {
                    medias.add(mediaInfos);
                }
            }
        }
        return medias;
    }

    /**
     * Reads a media file: its kind from the name, its date and run from the metadata the drone or
     * the export wrote (the JSON of a photo's EXIF image description or of a video's pvat atom),
     * else from its name or the file's date. Files that are neither photos nor videos, or that are still downloading, give
     * null.
     */
    @Nullable
    private static MediaInfos readMediaInfos(@NonNull File file, @Nullable ARDISCOVERY_PRODUCT_ENUM product) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        boolean isVideo = MediaType.isVideo(path);
        if ((!isVideo && !MediaType.isPhoto(path)) || name.startsWith("downloading_") || !file.exists()) {
            return null;
        }
        String date = null;
        String runUuid = null;
        JSONObject metadata = isVideo ? readVideoMetadata(path) : readPhotoMetadata(path);
        if (metadata != null) {
            date = metadata.optString(KEY_MEDIA_DATE, null);
            runUuid = metadata.optString(KEY_RUN_UUID, null);
        }
        if (date == null) {
            Matcher matcher = DATE_IN_NAME.matcher(name);
            date = matcher.find() ? matcher.group()
                    : new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.US).format(new Date(file.lastModified()));
        }
        MediaInfos mediaInfos = new MediaInfos(name, path, runUuid, name, product, date, isVideo);
        mediaInfos.isLocal = true;
        return mediaInfos;
    }

    @Nullable
    private static JSONObject readVideoMetadata(@NonNull String path) {
        String pvat = ARMediaVideoAtoms.getPvat(path);
        try {
            return pvat != null ? new JSONObject(pvat) : null;
        } catch (JSONException e) {
            Log.w(TAG, "bad video metadata in " + path);
            return null;
        }
    }

    @Nullable
    private static JSONObject readPhotoMetadata(@NonNull String path) {
        try {
            String description = new ExifInterface(path).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
            if (description != null && description.trim().startsWith("{")) {
                return new JSONObject(description.trim());
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w(TAG, "no metadata in " + path);
        }
        return null;
    }

    @Nullable
    private static ARDISCOVERY_PRODUCT_ENUM getProductOfDirectory(@Nullable File directory) {
        if (directory != null) {
            for (ARDISCOVERY_PRODUCT_ENUM product : ProductsUtils.getSupportedProductList()) {
                if (getProductMediaDirectory(product).getAbsolutePath().equals(directory.getAbsolutePath())) {
                    return product;
                }
            }
        }
        return null;
    }
}
