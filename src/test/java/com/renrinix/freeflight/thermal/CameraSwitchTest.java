/*
 * Robolectric tests drive CameraSwitchActivity against the simulated thermal drone that the app
 * reaches through CoreManager. Time is simulated: idle advances the main looper, which lets the
 * connection, the thermal commands and the switch screen's timer run. The first test switches to
 * thermal camera 1, then opens the switch screen back to the front camera. The second test pauses
 * the switch screen partway and checks that ThermalActivity still starts on schedule, and only
 * once. The simulator and connector are static, so tearDown rebuilds them for the next test.
 */
package com.renrinix.freeflight.thermal;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.bebop.ThermalCamState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera switch screen, on the simulated thermal drone: to the thermal camera, then back to
 * the front camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSwitchTest {

    @After
    public void tearDown() {
        // Stop first and let the looper run for a second so the disconnection is handled, then
        // reset the simulator; resetting while still connected would leave the next test a
        // half-open session.
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(1000);
        SimulatedAir.reset();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due within it; no real
     * time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the active flag of the camera with id 1, or false when the model lists no such
     * camera.
     */
    private static boolean thermalActive(BebopModel drone) {
        for (ThermalCamState cam : drone.getThermalCamStateList()) {
            if (cam.getId() == 1) {
                return cam.isActive();
            }
        }
        return false;
    }

    @Test
    public void switchTurnsTheThermalCameraOnOpensTheThermalScreenThenGoesBack() {
        Application application = RuntimeEnvironment.getApplication();
        // Two seconds let the app connect to the simulator, so the model store holds a BebopModel
        // and the cast holds.
        idle(2000);
        BebopModel drone = (BebopModel) CoreManager.getInstance().getModelStore().getModel();
        assertFalse(thermalActive(drone));

        CameraSwitchActivity toThermal = Robolectric.buildActivity(CameraSwitchActivity.class,
                CameraSwitchActivity.getSwitchToThermalStartingIntent(application)).setup().get();
        assertEquals(application.getString(R.string.switch_to_thermal),
                ((TextView) toThermal.findViewById(R.id.title)).getText().toString());
        // After one second the command has reached the drone and its state has come back, but the
        // screen is still up; it only moves on after 3.5 s in total.
        idle(1000);
        assertTrue(thermalActive(drone));
        assertFalse(toThermal.isFinishing());
        idle(2500);
        // Pops the oldest recorded start, or null if nothing was started.
        Intent next = shadowOf(toThermal).getNextStartedActivity();
        assertEquals(ThermalActivity.class.getName(), next.getComponent().getClassName());
        // Byte 1 is the camera enabled above, and the same id is passed to
        // getSwitchToFrontStartingIntent below.
        assertEquals(1, next.getByteExtra("thermal cam id", (byte) 0));
        assertTrue(toThermal.isFinishing());

        CameraSwitchActivity toFront = Robolectric.buildActivity(CameraSwitchActivity.class,
                CameraSwitchActivity.getSwitchToFrontStartingIntent(application, (byte) 1)).setup().get();
        assertEquals(View.INVISIBLE, toFront.findViewById(R.id.information).getVisibility());
        idle(1000);
        assertFalse(thermalActive(drone));
        idle(2500);
        assertTrue(toFront.isFinishing());
    }

    @Test
    public void pausedOnTheWayTheSwitchKeepsItsTimeAndOpensTheThermalScreenOnce() {
        Application application = RuntimeEnvironment.getApplication();
        idle(2000);
        ActivityController<CameraSwitchActivity> dialog = Robolectric.buildActivity(CameraSwitchActivity.class,
                CameraSwitchActivity.getSwitchToThermalStartingIntent(application)).setup();
        // A dialog over the screen on the way: the bar keeps its pace.
        idle(1000);
        // Resumed at 1 s, the timer keeps its count: 1 000 + 1 500 = 2 500 ms starts nothing, and
        // 3 500 ms starts the thermal screen, as in the first test.
        dialog.pause().resume();
        idle(1500);
        assertNull(shadowOf(dialog.get()).getNextStartedActivity());
        idle(1000);
        assertEquals(ThermalActivity.class.getName(), shadowOf(dialog.get()).getNextStartedActivity().getComponent().getClassName());
        // A second poll is null, so only one start was recorded.
        assertNull(shadowOf(dialog.get()).getNextStartedActivity());

        // The screen off while the bar fills: back on, the thermal screen opens, once.
        BebopModel drone = (BebopModel) CoreManager.getInstance().getModelStore().getModel();
        // Thermal is switched off directly on the model, so the next switch starts again from the
        // front camera.
        drone.enableThermal((byte) 1, false);
        idle(1000);
        assertFalse(thermalActive(drone));
        ActivityController<CameraSwitchActivity> screenOff = Robolectric.buildActivity(CameraSwitchActivity.class,
                CameraSwitchActivity.getSwitchToThermalStartingIntent(application)).setup();
        idle(1000);
        screenOff.pause();
        // Paused from 1 s to 4 s, past the 3.5 s mark: nothing may start while paused.
        idle(3000);
        assertNull(shadowOf(screenOff.get()).getNextStartedActivity());
        screenOff.resume();
        // On resume the start happens at once, with no idle in between, and only once.
        assertEquals(ThermalActivity.class.getName(), shadowOf(screenOff.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screenOff.get()).getNextStartedActivity());
    }
}
