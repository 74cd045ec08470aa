package com.renrinix.freeflight.mediaplayer;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.media.MediaFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player: swiping from a photo to a video and sharing what is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    @Test
    public void swipesToTheNextMediaAndSharesIt() throws Exception {
        MediaFiles.alignExternalStorage();
        File dir = MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
        File photo = MediaFiles.photo(dir, "photo.jpg", false);
        File video = MediaFiles.video(dir, "video.mp4", 2, false);
        ArrayList<MediaInfos> medias = new ArrayList<>();
        medias.add(local(photo, false));
        medias.add(local(video, true));

        Intent intent = MediaPlayerActivity.getStartingIntent(RuntimeEnvironment.getApplication(), medias, 0);
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager_media_player);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_mediaplayer_title).getVisibility());
        assertTrue(currentPage(activity, pager) instanceof MediaPlayerImageFragment);
        activity.findViewById(R.id.button_mediaplayer_upload).performClick();
        assertEquals("image/jpeg", shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(currentPage(activity, pager) instanceof MediaPlayerVideoFragment);

        activity.findViewById(R.id.button_mediaplayer_upload).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renrinix.freeflightthermal.file.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("video.mp4"));
    }

    private static MediaInfos local(File file, boolean video) {
        MediaInfos mediaInfos = new MediaInfos(file.getName(), file.getAbsolutePath(), null, file.getName(),
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, null, video);
        mediaInfos.isLocal = true;
        return mediaInfos;
    }

    private static Fragment currentPage(MediaPlayerActivity activity, ViewPager pager) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }
}
