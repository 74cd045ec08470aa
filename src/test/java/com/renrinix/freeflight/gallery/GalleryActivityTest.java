/*
 * Opens GalleryActivity on a media folder filled in setUp, then checks what the list shows, what a
 * tap starts, and what select, share and delete do to files and views. The list may fill after the
 * activity is set up, so waitForMedias idles the main looper against the wall clock until the
 * loader is hidden and the row count matches. It then lays out the RecyclerView at a fixed size so
 * that its cells exist. Rows are read by adapter position, and a header row comes before the
 * videos and another before the photos.
 */
package com.renrinix.freeflight.gallery;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.gallery.activity.GalleryActivity;
import com.renrinix.freeflight.media.MediaFiles;
import com.renrinix.freeflight.mediaplayer.MediaPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery as a user opens it from the home screen: the phone's media under their headers,
 * selected, shared, deleted and opened in the player.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Files whose paths or existence the tests check later.
     */
    private File mDir;
    private File mOldVideo;
    private File mNewVideo;
    private File mThermalPhoto;
    private File mPhoto;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before the activity starts, so it can read and
        // delete the media without asking.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaFiles.alignExternalStorage();
        mDir = MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
        // As the tests read them, the number is the duration in seconds, shown as 01:05 for 65 and
        // 00:03 for 3, and the flag marks a thermal media.
        mOldVideo = MediaFiles.video(mDir, "Bebop_2_2019-05-06T120000+0000_AAAAAA.mp4", 65, false);
        mNewVideo = MediaFiles.video(mDir, "Bebop_2_2022-03-04T120000+0000_BBBBBB.mp4", 3, true);
        mPhoto = MediaFiles.photo(mDir, "Bebop_2_2020-07-08T120000+0000_CCCCCC.jpg", false);
        mThermalPhoto = MediaFiles.photo(mDir, "Bebop_2_2021-09-10T120000+0000_DDDDDD.jpg", true);
        // The file with the downloading prefix and the text file are not listed: two videos, two
        // photos and two headers make the six rows expected.
        MediaFiles.photo(mDir, "downloading_Bebop_2_2023-01-02T120000+0000_EEEEEE.jpg", false);
        new File(mDir, "notes.txt").createNewFile();
    }

    @Test
    public void showsVideosThenPhotosNewestFirstWithBadges() {
        GalleryActivity activity = openGallery();
        RecyclerView recyclerView = activity.findViewById(R.id.medias_recycler_view);

        assertEquals(6, recyclerView.getAdapter().getItemCount());
        // View type 1 is a header and 0 a media, giving header, two videos, header, two photos.
        int[] types = {1, 0, 0, 1, 0, 0};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], recyclerView.getAdapter().getItemViewType(i));
        }
        assertEquals("2 media", text(cell(recyclerView, 0), R.id.media_videos_count));
        assertEquals("Videos", text(cell(recyclerView, 0), R.id.media_header_label));
        assertEquals("Photos", text(cell(recyclerView, 3), R.id.media_header_label));

        // Videos are newest first, so the later date in the file names puts the new video at row
        // 1.
        View newVideo = cell(recyclerView, 1);
        View oldVideo = cell(recyclerView, 2);
        assertTrue(text(newVideo, R.id.media_date).contains("3/4/22"));
        assertEquals("00:03", text(newVideo, R.id.media_duration));
        assertTrue(text(oldVideo, R.id.media_date).contains("5/6/19"));
        assertEquals("01:05", text(oldVideo, R.id.media_duration));
        assertEquals(View.VISIBLE, newVideo.findViewById(R.id.media_play).getVisibility());
        assertEquals(View.VISIBLE, newVideo.findViewById(R.id.media_thermal).getVisibility());
        assertEquals(View.GONE, oldVideo.findViewById(R.id.media_thermal).getVisibility());

        View thermalPhoto = cell(recyclerView, 4);
        View photo = cell(recyclerView, 5);
        assertTrue(text(thermalPhoto, R.id.media_date).contains("9/10/21"));
        assertEquals(View.VISIBLE, thermalPhoto.findViewById(R.id.media_thermal).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.media_thermal).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.media_play).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.media_duration).getVisibility());
    }

    @Test
    public void tappingAMediaOpensItInThePlayer() {
        GalleryActivity activity = openGallery();
        RecyclerView recyclerView = activity.findViewById(R.id.medias_recycler_view);

        // Row 5 is the plain photo; outside selection mode a tap starts the player with a media
        // list whose first url is that photo's path.
        cell(recyclerView, 5).findViewById(R.id.media_layout).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<com.renrinix.freeflight.core.academy.MediaInfos> medias = started.getParcelableArrayListExtra(MediaPlayerActivity.EXTRA_MEDIAS);
        assertEquals(mPhoto.getAbsolutePath(), medias.get(0).url);
    }

    @Test
    public void selectionIsSharedThenDeleted() {
        GalleryActivity activity = openGallery();
        RecyclerView recyclerView = activity.findViewById(R.id.medias_recycler_view);
        View shareButton = activity.findViewById(R.id.button_gallery_share);
        assertEquals(View.GONE, shareButton.getVisibility());

        // Selection mode shows the share button, disabled while nothing is selected, and hides the
        // play badges; the list is laid out again so the cells show the new mode.
        activity.findViewById(R.id.button_gallery_select).performClick();
        layout(recyclerView);
        assertEquals(View.VISIBLE, shareButton.getVisibility());
        assertFalse(shareButton.isEnabled());
        assertEquals(View.GONE, cell(recyclerView, 1).findViewById(R.id.media_play).getVisibility());

        // Rows 2 and 5 are the old video and the plain photo, the two files the delete below must
        // remove.
        cell(recyclerView, 2).findViewById(R.id.media_layout).performClick();
        cell(recyclerView, 5).findViewById(R.id.media_layout).performClick();
        assertTrue(cell(recyclerView, 2).findViewById(R.id.media_layout).isSelected());
        assertEquals("2 media", ((TextView) activity.findViewById(R.id.text_gallery_selection)).getText().toString());

        shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The streams are content URIs under the app's file provider authority, not file paths.
        assertEquals("com.renrinix.freeflightthermal.file.provider", uris.get(0).getAuthority());

        activity.findViewById(R.id.button_gallery_delete).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes both selected files; the list then has four rows, one media under
        // each header, and selection mode ends, so share is hidden again.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMedias(activity, 4);

        assertFalse(mOldVideo.exists());
        assertFalse(mPhoto.exists());
        assertTrue(mNewVideo.exists());
        assertEquals(View.GONE, shareButton.getVisibility());
        assertEquals("1 media", text(cell(recyclerView, 0), R.id.media_videos_count));
    }

    private GalleryActivity openGallery() {
        // setup runs create, start and resume, so the gallery starts loading before the wait.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity activity = controller.get();
        waitForMedias(activity, 6);
        return activity;
    }

    private static void waitForMedias(GalleryActivity activity, int rows) {
        RecyclerView recyclerView = activity.findViewById(R.id.medias_recycler_view);
        // Ten seconds of wall-clock time at most; if the rows never match, the loop just ends and
        // the caller's assertions report the mismatch.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.findViewById(R.id.media_loader_layout).getVisibility() == View.GONE
                    && recyclerView.getAdapter().getItemCount() == rows) {
                break;
            }
            try {
                // The real sleep gives any loading thread time to work between idles; an interrupt
                // ends the wait early.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Always laid out, even after a timeout, so the cells read next have view holders.
        layout(recyclerView);
    }

    /**
     * Measures and lays out at exactly 480 by 4000 pixels, a height meant to fit every row so each
     * position gets a view holder.
     */
    private static void layout(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 4000);
    }

    private static View cell(RecyclerView recyclerView, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and
        // itemView then throws NullPointerException.
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
