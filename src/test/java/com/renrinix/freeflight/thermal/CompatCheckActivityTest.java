/*
 * A Robolectric test opens the compatibility check screen and clicks its first clickable view. It
 * then checks that a sample video was written under DCIM and handed to MediaPlayerActivity as
 * local media of the Bebop 2 product. The DCIM folder is created beforehand because the copy goes
 * there.
 */
package com.renrinix.freeflight.thermal;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.mediaplayer.MediaPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compatibility check: it plays the bundled thermal sample through the media player.
 */
@RunWith(RobolectricTestRunner.class)
public class CompatCheckActivityTest {

    /** @return the first view with a click handler under this one */
    private static View clickable(View view) {
        // Depth-first, in pre-order: a view with a listener wins over its children, and children
        // are searched in index order; the method returns null when no view in the subtree has a
        // listener.
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void checkCopiesTheSampleAndOpensItInTheMediaPlayer() {
        // The phone's camera folder.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // mkdirs runs only when the folder is missing, and the test fails if neither check holds.
        assertTrue(dcim.isDirectory() || dcim.mkdirs());
        CompatCheckActivity activity = Robolectric.buildActivity(CompatCheckActivity.class).setup().get();

        // Throws NullPointerException if the screen has no clickable view.
        clickable(activity.findViewById(android.R.id.content)).performClick();

        File sample = new File(dcim, "Bebop 2/test.mp4");
        assertTrue(sample.isFile());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<MediaInfos> medias = (ArrayList<MediaInfos>) player.getSerializableExtra("medias key");
        MediaInfos media = medias.get(0);
        assertEquals(sample.getAbsolutePath(), media.url);
        assertEquals(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, media.product);
        // The media name is compared as an exact string; it is not the copied file's name,
        // test.mp4.
        assertEquals("Bebop_2_2026-12-17T033000+0000_5A3F9C.mp4", media.name);
        assertTrue(media.isLocal);
        assertTrue(activity.isFinishing());
    }
}
