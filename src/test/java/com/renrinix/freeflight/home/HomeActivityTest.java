package com.renrinix.freeflight.home;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen as a pilot uses it, with the simulated Bebop behind its remote.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ActivityController<HomeActivity> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private HomeActivity open() {
        mController = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(Duration.ofSeconds(2));
        return mController.get();
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theStatusBarsShowTheDroneAndTheRemote() {
        final HomeActivity activity = open();
        final DroneModel drone = (DroneModel) CoreManager.getInstance().getModelStore().getModel();

        assertEquals(drone.getName(), text(activity, R.id.text_drone_name));
        assertEquals(drone.getBatteryLevel() + " %", text(activity, R.id.text_battery));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_drone_state_info).getVisibility());
        System.out.println("REMOTE " + text(activity, R.id.text_remote_infos) + " pad " + CoreManager.getInstance().getGamePadManager().getSelectedGamePad());
        assertTrue(((CheckBox) activity.findViewById(R.id.check_item_connected_drone)).isChecked());
    }
}
