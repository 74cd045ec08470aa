package com.renrinix.freeflight.media;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.simulator.SimulatedDrone;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.media.task.MediaTask;
import com.renrinix.freeflight.media.task.delegate.TransferMediaTaskDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download queue: each media of the drone is copied in turn with its progress, a media that
 * fails does not stop the others, and the queue ends once every media is finished.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferMediaTaskDelegateTest {

    private final List<String> mEvents = new ArrayList<>();
    private ARDATATRANSFER_ERROR_ENUM mResult;

    @Test
    public void downloadsEachMediaAndEndsTheQueue() throws Exception {
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drone");
        SimulatedDrone drone = new SimulatedDrone("Bebop2-Test", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                "PI040416AA7K009999", null, -40, true, storage);
        File remote = new File(storage, "DCIM");
        MediaFiles.photo(remote, "Bebop2-Test_a.jpg", true);
        File lost = MediaFiles.photo(remote, "Bebop2-Test_b.jpg", false);
        MediaFiles.video(remote, "Bebop2-Test_c.mp4", 4, false);
        File local = MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);

        ARDataTransferMediasDownloader downloader = new ARDataTransferMediasDownloader();
        downloader.createMediasDownloader(drone.getService(), "internal_000", local.getAbsolutePath());
        int count = downloader.getAvailableMediasSync(false);
        ARMediaObject[] medias = new ARMediaObject[count];
        for (int i = 0; i < count; i++) {
            medias[i] = new ARMediaObject(downloader.getAvailableMediaAtIndex(i));
        }
        assertTrue(lost.delete());

        download(medias, downloader);

        assertEquals(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK, mResult);
        assertTrue(mEvents.contains("progress Bebop2-Test_a.jpg"));
        assertEquals(3, countStartingWith("done "));
        assertTrue(mEvents.contains("done Bebop2-Test_a.jpg true"));
        assertTrue(mEvents.contains("done Bebop2-Test_b.jpg false"));
        assertTrue(mEvents.contains("done Bebop2-Test_c.mp4 true"));
        assertTrue(new File(local, "Bebop2-Test_a.jpg").exists());
        assertFalse(new File(local, "Bebop2-Test_b.jpg").exists());
        assertTrue(ThermalMediaHelper.isThermalPhoto(new File(local, "Bebop2-Test_a.jpg").getAbsolutePath()));
    }

    @Test
    public void aMediaThatCannotBeQueuedFailsAndTheQueueStillEnds() throws Exception {
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drone");
        SimulatedDrone drone = new SimulatedDrone("Bebop2-Test", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                "PI040416AA7K009999", null, -40, true, storage);
        MediaFiles.photo(new File(storage, "DCIM"), "Bebop2-Test_a.jpg", false);
        ARDataTransferMediasDownloader downloader = new ARDataTransferMediasDownloader();
        downloader.createMediasDownloader(drone.getService(), "internal_000",
                MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2).getAbsolutePath());
        downloader.getAvailableMediasSync(false);

        // The second media has nothing to fetch, so the downloader refuses to queue it.
        download(new ARMediaObject[]{new ARMediaObject(downloader.getAvailableMediaAtIndex(0)), new ARMediaObject(null)},
                downloader);

        assertEquals(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER, mResult);
        assertTrue(mEvents.contains("done Bebop2-Test_a.jpg true"));
        assertTrue(mEvents.contains("done null false"));
    }

    private void download(ARMediaObject[] medias, ARDataTransferMediasDownloader downloader) throws Exception {
        MediaManager mediaManager = CoreManager.getInstance().getMediaManager();
        TransferMediaTaskDelegate delegate = new TransferMediaTaskDelegate(mediaManager, medias, mListener);
        new MediaTask(delegate, downloader).execute();
        long end = System.currentTimeMillis() + 10000;
        while (mResult == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private int countStartingWith(String prefix) {
        int count = 0;
        for (String event : mEvents) {
            if (event.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private final TransferMediaTaskDelegate.Listener mListener = new TransferMediaTaskDelegate.Listener() {
        @Override
        public void onTransferringMediaObject(@Nullable ARMediaObject mediaObject, float progress) {
            String event = "progress " + mediaObject.getName();
            if (!mEvents.contains(event)) {
                mEvents.add(event);
            }
        }

        @Override
        public void onMediaObjectTransferComplete(@Nullable ARMediaObject mediaObject, boolean success) {
            mEvents.add("done " + (mediaObject.media == null ? null : mediaObject.getName()) + " " + success);
        }

        @Override
        public void onRequestCompleted(@NonNull ARDATATRANSFER_ERROR_ENUM error, boolean canceled) {
            mResult = error;
        }
    };
}
