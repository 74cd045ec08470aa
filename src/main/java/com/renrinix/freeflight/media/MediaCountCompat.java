/*
 * Lists a drone's media on a worker thread, counts them as videos or photos by file extension, and
 * hands both counts to a Listener. getMediaCountAsync starts a new thread on each call; destroy
 * only sets a flag that blocks a later callback and does not stop the listing. getReadMediaCount
 * asks the media manager how many media were already seen for the connected drone.
 */
package com.renrinix.freeflight.media;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.media.model.DroneMemoryInitializationInfo;

/**
 * Counts the photos and videos of a drone whose firmware does not report them, by listing its
 * media folder.
 */
public class MediaCountCompat {

    private static final String TAG = "MediaCountCompat";

    public interface Listener {
        /**
         * Called on a worker thread.
         */
        void onMediaListed(short photoCount, short videoCount);
    }

    @NonNull
    private final DroneMemoryInitializationInfo mInfo;

    @NonNull
    private final Listener mListener;

    /**
     * Volatile because destroy is called on another thread while the worker reads the flag.
     */
    private volatile boolean mDestroyed;

    public MediaCountCompat(@NonNull DroneMemoryInitializationInfo info, @NonNull Listener listener) {
        mInfo = info;
        mListener = listener;
    }

    public void getMediaCountAsync(@NonNull final String massStoragePath, @NonNull Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ARDataTransferMediasDownloader downloader = new ARDataTransferMediasDownloader();
                try {
                    downloader.createMediasDownloader(mInfo.getDeviceService(), massStoragePath, mInfo.getLocalDirectory());
                    int count = downloader.getAvailableMediasSync(false);
                    short photos = 0;
                    short videos = 0;
                    for (int i = 0; i < count; i++) {
                        // Any name without a video extension counts as a photo, unknown extensions
                        // included.
                        if (MediaType.isVideo(downloader.getAvailableMediaAtIndex(i).getName())) {
                            videos++;
                        } else {
                            photos++;
                        }
                    }
                    // Checked only after the listing ends, so a destroy during the listing still
                    // drops the result.
                    if (!mDestroyed) {
                        mListener.onMediaListed(photos, videos);
                    }
                } catch (ARDataTransferException e) {
                    // On failure the listener is not called at all.
                    Log.w(TAG, "media count failed: " + e.getError());
                } finally {
                    // Runs after both success and failure, so the downloader is released either
                    // way.
                    downloader.dispose();
                }
            }
        }, TAG).start();
    }

    public void destroy() {
        mDestroyed = true;
    }

    /**
     * @return how many of this drone's media the user has already seen in the drone's memory
     */
    public static int getReadMediaCount(@Nullable DroneModel droneModel) {
        DroneMemoryInitializationInfo info = DroneMemoryInitializationInfoBuilder.build(droneModel, null);
        // Gives 0 when there is no connected drone or when its service or product is missing.
        return info != null ? CoreManager.getInstance().getMediaManager().getReadMediaCount(info.getDroneKey()) : 0;
    }
}
