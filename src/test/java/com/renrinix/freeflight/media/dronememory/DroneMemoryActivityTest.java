package com.renrinix.freeflight.media.dronememory;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.arsdk.armedia.ARMEDIA_ERROR_ENUM;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.media.MediaCountCompat;
import com.renrinix.freeflight.mediaplayer.MediaPlayerActivity;
import com.renrinix.freeflight.thermal.ui.ThermalPhotoFragment;
import com.renrinix.freeflight.utils.ProductsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drone's memory as the home screen opens it: the media of the connected drone, downloaded
 * into the phone's gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneMemoryActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        CoreManager.getInstance().getDeviceConnector().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    @Test
    public void downloadsTheDroneMediaIntoTheGallery() {
        for (int i = 0; i < 20 && !connectedDrone().getConnectionState().isDroneConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        DroneModel drone = connectedDrone();
        assertTrue(drone.getConnectionState().isDroneConnected());
        drone.takePicture();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drone.takePicture();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        DroneMemoryActivity activity = open();
        ListView list = activity.findViewById(R.id.list_drone_memory);
        waitFor(activity, "2 media");
        assertEquals(2, list.getCount());
        assertEquals(2, MediaCountCompat.getReadMediaCount(drone));
        View download = activity.findViewById(R.id.button_drone_memory_download);
        assertFalse(download.isEnabled());

        for (int i = 0; i < list.getCount(); i++) {
            list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox_drone_memory_media).performClick();
        }
        assertTrue(download.isEnabled());
        download.performClick();
        waitFor(activity, activity.getString(R.string.drone_memory_downloaded));

        File gallery = MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.text_drone_memory_media_name)).getText().toString();
            assertTrue(new File(gallery, name).exists());
            assertEquals(View.VISIBLE, row.findViewById(R.id.text_drone_memory_media_state).getVisibility());
        }
        assertFalse(download.isEnabled());

        final List<MediaInfos> listed = new ArrayList<>();
        CoreManager.getInstance().getMediaManager().requestAllLocalMediasForProducts(new MediaManager.MediaRequestListener(this) {
            @Override
            public void onSuccess(Object result) {
                listed.addAll((List<MediaInfos>) result);
            }

            @Override
            public void onError(ARMEDIA_ERROR_ENUM error) {
            }
        }, ProductsUtils.getSupportedProductList(), Arrays.asList(MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO, MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO));
        for (int i = 0; i < 1000 && listed.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(2, listed.size());

        // A downloaded photo carries the drone's thermal data: the player opens it in the thermal photo page.
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class,
                MediaPlayerActivity.getStartingIntent(RuntimeEnvironment.getApplication(), new ArrayList<>(listed), 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getSupportFragmentManager().getFragments().get(0) instanceof ThermalPhotoFragment);
        assertFalse(player.isFinishing());
    }

    @Test
    public void withoutADroneTheDownloadIsRefused() {
        CoreManager.getInstance().getDeviceConnector().stop();
        DroneMemoryActivity activity = open();

        assertEquals(activity.getString(R.string.drone_memory_no_drone), status(activity));
        assertFalse(activity.findViewById(R.id.button_drone_memory_download).isEnabled());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_drone_memory)).getCount());
    }

    private static DroneModel connectedDrone() {
        return (DroneModel) CoreManager.getInstance().getModelStore().getModel();
    }

    private static DroneMemoryActivity open() {
        return Robolectric.buildActivity(DroneMemoryActivity.class,
                DroneMemoryActivity.getStartingIntent(RuntimeEnvironment.getApplication(), null, 0)).setup().get();
    }

    private static String status(DroneMemoryActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_drone_memory_status)).getText().toString();
    }

    private static void waitFor(DroneMemoryActivity activity, String status) {
        long end = System.currentTimeMillis() + 10000;
        while (!status.equals(status(activity)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(status, status(activity));
    }
}
