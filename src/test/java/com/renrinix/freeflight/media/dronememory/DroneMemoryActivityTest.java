package com.renrinix.freeflight.media.dronememory;

import android.widget.TextView;

import com.renrinix.freeflight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The drone's memory as the home screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneMemoryActivityTest {

    @Test
    public void withoutADroneTheDownloadIsRefused() {
        DroneMemoryActivity activity = Robolectric.buildActivity(DroneMemoryActivity.class,
                DroneMemoryActivity.getStartingIntent(RuntimeEnvironment.getApplication(), null, 0)).setup().get();

        assertEquals(activity.getString(R.string.drone_memory_no_drone),
                ((TextView) activity.findViewById(R.id.text_drone_memory_status)).getText().toString());
        assertFalse(activity.findViewById(R.id.button_drone_memory_download).isEnabled());
        assertEquals(0, ((android.widget.ListView) activity.findViewById(R.id.list_drone_memory)).getCount());
    }
}
