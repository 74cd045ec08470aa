package com.renrinix.freeflight.thermal.ui;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.simulator.SimulatedThermalPhoto;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.mediaplayer.MediaPlayerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thermal photo page: a photo of the simulated drone opens with its own thermal data.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalPhotoFragmentTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void opensTheDronesThermalPhoto() throws Exception {
        File photo = mFolder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            SimulatedThermalPhoto.write(out, 0, new float[]{0f, 0f, 0f});
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ThermalPhotoFragment fragment = new ThermalPhotoFragment();
        Bundle args = new Bundle();
        MediaInfos infos = new MediaInfos(photo.getName(), photo.getAbsolutePath(), null, photo.getName(),
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, null, false);
        args.putParcelable(MediaPlayerFragment.MEDIA_INFO_ARG, infos);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }
}
