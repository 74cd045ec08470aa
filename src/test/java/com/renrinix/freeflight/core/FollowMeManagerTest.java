/*
 * Checks that FollowMeManager passes its listener the states the connected drone reports, and that
 * following does not start on the ground. The drone side answers on threads of its own, so the
 * test waits with waitFor: it idles the main looper and sleeps until a condition holds, rather
 * than idling for a fixed time. tearDown stops the connector, lets its remaining tasks run, and
 * then calls SimulatedAir.reset().
 */
package com.renrinix.freeflight.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FollowMeManagerTest {

    @After
    public void tearDown() {
        CoreManager.getInstance().getDeviceConnector().stop();
        // One second of looper time lets the tasks posted by stop run before the reset.
        idle(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    @Test
    public void theStateIsTheOneTheDroneReportsAndItFollowsOnlyInTheAir() {
        ModelStore modelStore = CoreManager.getInstance().getModelStore();
        // Waits until the store holds a model of that kind that reports connected; the instanceof
        // test guards the cast in the second half of the condition.
        waitFor(() -> modelStore.getModel() instanceof BebopModel
                && ((BebopModel) modelStore.getModel()).getConnectionState().isDroneConnected());
        BebopModel drone = (BebopModel) modelStore.getModel();
        FollowMeManager manager = CoreManager.getInstance().getFollowMeManager();
        List<Integer> states = new ArrayList<>();
        // Each state the manager reports is appended in order, and every wait below compares the
        // last one.
        manager.addListener(states::add);
        assertTrue(manager.isFollowMeAvailable());

        // Asked on the ground, the manager is in no follow state a second later, and its listener
        // has heard nothing.
        manager.lookAt();
        idle(Duration.ofSeconds(1));
        assertFalse(manager.isInAnyFollowMeState());
        assertTrue(states.isEmpty());

        drone.takeOff();
        // Hovering (2) or flying (3): the drone follows only once in the air.
        waitFor(() -> drone.getFlyingState() == 2 || drone.getFlyingState() == 3);
        manager.followMeRelative();
        // Each command then waits for its own last state: relative gives 2, look-at 3, geo 1, and
        // stop 0.
        waitFor(() -> !states.isEmpty() && states.get(states.size() - 1) == 2);
        manager.lookAt();
        waitFor(() -> states.get(states.size() - 1) == 3);
        manager.followMeGeo();
        waitFor(() -> states.get(states.size() - 1) == 1);

        manager.stop();
        waitFor(() -> states.get(states.size() - 1) == 0);
        assertFalse(manager.isInAnyFollowMeState());
    }

    /**
     * Runs the main looper, its clock following the wall clock, until the condition holds; the
     * simulated drone also works on threads of its own.
     */
    private static void waitFor(BooleanSupplier condition) {
        // A 20-second wall-clock limit; once it has passed with the condition still false, the
        // assertion fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // 100 ms of looper time runs the posted work, then a 20 ms real sleep gives the
            // drone's threads time to post more.
            idle(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
