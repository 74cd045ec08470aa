package com.renrinix.freeflight.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FollowMeManagerTest {

    @After
    public void tearDown() {
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    @Test
    public void theStateIsTheOneTheDroneReportsAndItFollowsOnlyInTheAir() {
        idle(Duration.ofSeconds(2));
        BebopModel drone = (BebopModel) CoreManager.getInstance().getModelStore().getModel();
        FollowMeManager manager = CoreManager.getInstance().getFollowMeManager();
        List<Integer> states = new ArrayList<>();
        manager.addListener(states::add);
        assertTrue(manager.isFollowMeAvailable());

        manager.lookAt();
        idle(Duration.ofSeconds(1));
        assertFalse(manager.isInAnyFollowMeState());
        assertTrue(states.isEmpty());

        drone.takeOff();
        idle(Duration.ofSeconds(5));
        assertTrue(drone.isFlying());
        manager.followMeRelative();
        idle(Duration.ofSeconds(1));
        assertEquals(2, (int) states.get(states.size() - 1));
        manager.lookAt();
        idle(Duration.ofSeconds(1));
        assertEquals(3, (int) states.get(states.size() - 1));
        manager.followMeGeo();
        idle(Duration.ofSeconds(1));
        assertEquals(1, (int) states.get(states.size() - 1));

        manager.stop();
        idle(Duration.ofSeconds(1));
        assertEquals(0, (int) states.get(states.size() - 1));
        assertFalse(manager.isInAnyFollowMeState());
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
