package com.renrinix.freeflight.core.academy;

import android.media.ExifInterface;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.media.MediaFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The flights list counts the photos and videos of a run that are on the phone: a media belongs to
 * the run whose uuid its metadata carries (a photo's EXIF description, a video's pvat atom).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

    @Test
    public void countsTheLocalMediaOfARun() throws Exception {
        File dir = MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
        MediaFiles.video(dir, "a.mp4", 2, false, "{\"product_id\":\"090c\",\"media_date\":\"2020-01-02T100000+0000\",\"uuid\":\"RUN1\"}");
        MediaFiles.video(dir, "b.mp4", 2, false, "{\"uuid\":\"RUN2\"}");
        MediaFiles.video(dir, "c.mp4", 2, false);
        File photo = MediaFiles.photo(dir, "d.jpg", false);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "{\"media_date\":\"2020-01-02T100500+0000\",\"uuid\":\"run1\"}");
        exif.saveAttributes();
        MediaManager mediaManager = CoreManager.getInstance().getMediaManager();

        assertEquals(1, mediaManager.getNumberOfVideos("RUN1", 1));
        assertEquals(1, mediaManager.getNumberOfCaptures("RUN1", 1));
        assertEquals(0, mediaManager.getNumberOfCaptures("RUN2", 3));
        assertEquals(0, mediaManager.getNumberOfVideos("RUN2", 0));
        assertEquals(-1, mediaManager.getNumberOfVideos(null, 1));
    }
}
