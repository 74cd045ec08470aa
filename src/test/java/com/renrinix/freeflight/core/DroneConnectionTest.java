/*
 * Drives the CoreManager singleton's DeviceConnector and ModelStore from start to a connected
 * drone on Robolectric's main looper, then acts on the models and reads back what the drone side
 * reports. Work only moves forward while the looper is idled, so each action is followed by idle
 * for long enough for the replies to arrive. A listener registered in setUp records every pair of
 * device and remote states, plus the last user drone and remote it was given. tearDown unregisters
 * that listener and stops the connector after each test.
 */
package com.renrinix.freeflight.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.core.connection.ConnectionManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.home.HomeActivity;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.piloting.model.bebop.Accessory;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.bebop.ThermalCamState;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.user.UserDrone;
import com.renrinix.freeflight.user.UserRemoteCtrl;
import com.renrinix.freeflight.wifi.DroneConnectionInfo;
import com.renrinix.freeflight.wifi.SkyControllerWifiDeviceProvider;
import com.renrinix.freeflight.wifi.WifiDeviceProviderListener;
import com.renrinix.shadows.ShadowRemoteUsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drone jobs as the app runs them: the application starts the core, which finds the simulated
 * remote controller, connects to it and, through it, to the drone it knows.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneConnectionTest {

    /**
     * Every state change in arrival order; each entry holds the device state first and then the
     * remote controller state.
     */
    private final List<int[]> mStates = new ArrayList<>();
    /**
     * Overwritten on each state change, so these hold the user drone and remote from the most
     * recent call only.
     */
    private UserDrone mUserDrone;
    private UserRemoteCtrl mUserRemoteCtrl;
    private DeviceConnector mDeviceConnector;
    private ModelStore mModelStore;

    private final DeviceConnector.IListener mListener = new DeviceConnector.IListener() {
        @Override
        public void onStateChanged(int deviceState, UserDrone userDrone, int remoteCtrlState, UserRemoteCtrl userRemoteCtrl) {
            mStates.add(new int[]{deviceState, remoteCtrlState});
            mUserDrone = userDrone;
            mUserRemoteCtrl = userRemoteCtrl;
        }
    };

    @Before
    public void setUp() {
        // Both come from the one CoreManager singleton, so every test works on the same connector
        // and store.
        mDeviceConnector = CoreManager.getInstance().getDeviceConnector();
        mModelStore = CoreManager.getInstance().getModelStore();
        // Registered before any idling, so states produced once the looper runs are all recorded.
        mDeviceConnector.registerListener(mListener);
    }

    @After
    public void tearDown() {
        mDeviceConnector.unregisterListener(mListener);
        mDeviceConnector.stop();
    }

    /**
     * Moves the main looper's clock forward by the duration and runs every task due within it;
     * delayed posts fire here, not in real time.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Gives the start two seconds of looper time, asserts the device state is 5 and returns the
     * store's current model; the cast throws ClassCastException if the current model is of another
     * kind.
     */
    private BebopModel connectedDrone() {
        idle(Duration.ofSeconds(2));
        assertEquals(5, mDeviceConnector.getDeviceState());
        return (BebopModel) mModelStore.getModel();
    }

    @Test
    public void startReachesTheDroneThroughTheRemoteAndTheModelsCarryItsState() {
        idle(Duration.ofSeconds(2));

        // Only the last recorded pair is checked, and both states must be 5; if nothing was
        // recorded, get(-1) throws and the test fails.
        int[] last = mStates.get(mStates.size() - 1);
        assertEquals(5, last[0]);
        assertEquals(5, last[1]);
        assertEquals("Bebop2-Thermal", mUserDrone.getName());
        assertEquals(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, mUserRemoteCtrl.getProduct());

        BebopModel drone = (BebopModel) mModelStore.getModel();
        assertTrue(drone.getConnectionState().isDroneConnected());
        assertTrue(drone.connectionProtocolEnded());
        assertEquals("Bebop2-Thermal", drone.getName());
        assertEquals(100, drone.getBatteryLevel());
        assertTrue(drone.isGpsFixed());
        assertEquals(32000, drone.getMemorySizeInMByte());
        assertEquals("PI040416AA7K000101", drone.getProductSerial());
        assertFalse(drone.getCpuId().isEmpty());
        // Takes the first accessory only; next() throws NoSuchElementException if the drone
        // reports none.
        Accessory accessory = drone.getAccessories().iterator().next();
        assertTrue(accessory.isFlir());

        SkyControllerModel remote = mModelStore.getRemoteCtrlModel();
        assertEquals(ConnectionManager.ConnectionState.STATE_DRONE_CONNECTED, remote.getConnectionState());
        assertEquals("1.0.9", remote.getSoftwareVersion());
    }

    @Test
    public void theDroneGoesThroughConnectingBeforeConnected() {
        idle(Duration.ofSeconds(2));

        // First indexes at which the device state was 4 and was 5, or -1 if it never was.
        int firstConnecting = -1;
        int firstConnected = -1;
        for (int i = 0; i < mStates.size(); i++) {
            if (mStates.get(i)[0] == 4 && firstConnecting < 0) {
                firstConnecting = i;
            }
            if (mStates.get(i)[0] == 5 && firstConnected < 0) {
                firstConnected = i;
            }
        }
        assertTrue(firstConnecting >= 0);
        // If 5 never appears, firstConnected stays -1, and with firstConnecting at 0 or more the
        // check 0 < -1 fails; the order holds only when 4 comes strictly earlier.
        assertTrue(firstConnecting < firstConnected);
    }

    @Test
    public void renamingTheDroneRenamesItOnTheDeviceAndInTheModel() {
        BebopModel drone = connectedDrone();

        // The new name travels to the device and back; 100 ms of looper time is enough for it to
        // reach the model, the device side and the listener's user drone.
        drone.setName("Roof-Inspection");
        idle(Duration.ofMillis(100));

        assertEquals("Roof-Inspection", drone.getName());
        // The lookup uses the new name, so a non-null result shows that the rename reached the
        // device side.
        assertNotNull(SimulatedAir.getInstance(context()).findDrone("Roof-Inspection"));
        assertEquals("Roof-Inspection", mUserDrone.getName());
    }

    @Test
    public void theRemoteListsTheDronesItSeesAndJoinsAProtectedOneWithTheRightPasswordOnly() {
        connectedDrone();
        SkyControllerModel remote = mModelStore.getRemoteCtrlModel();
        // The provider publishes the drones the remote sees; the listener keeps each list it is
        // given, and the test reads only the newest.
        SkyControllerWifiDeviceProvider provider = new SkyControllerWifiDeviceProvider(remote);
        final List<List<DroneConnectionInfo>> lists = new ArrayList<>();
        provider.setWifiListListener(new WifiDeviceProviderListener() {
            @Override
            public void onWifiListChanged(List<DroneConnectionInfo> wifiList) {
                lists.add(wifiList);
            }
        });
        // Collects each entry the remote reports as refused after a connect attempt with a key.
        final List<DroneConnectionInfo> refused = new ArrayList<>();
        remote.addAuthFailedListener(new SkyControllerModel.AuthFailedListener() {
            @Override
            public void onAuthFailed(DroneConnectionInfo device) {
                refused.add(device);
            }
        });

        provider.startScan();
        idle(Duration.ofMillis(100));
        // Fails with an index error if the scan published no list within 100 ms of looper time.
        List<DroneConnectionInfo> list = lists.get(lists.size() - 1);
        List<String> names = new ArrayList<>();
        DroneConnectionInfo workshop = null;
        for (DroneConnectionInfo info : list) {
            names.add(info.getName());
            if (info.getName().equals("Bebop2-Workshop")) {
                workshop = info;
            }
        }
        assertTrue(names.contains("Bebop2-Thermal"));
        assertTrue(names.contains("Disco-Field"));
        // workshop stays null if no listed entry has that name, and this line then throws
        // NullPointerException.
        assertTrue(workshop.isSecured());
        assertEquals(2, workshop.getSignalLevel());

        final boolean[] passwordAsked = {false};
        // For a secured entry, the overload that takes a SecurityListener asks for the password
        // synchronously, so the flag is already set on the next line.
        remote.connectToDrone(workshop, new SkyControllerModel.SecurityListener() {
            @Override
            public void onPasswordNeeded() {
                passwordAsked[0] = true;
            }
        });
        assertTrue(passwordAsked[0]);

        // With a wrong key, one second later the refusal listener has fired exactly once, with an
        // entry equal to workshop, and the store still holds the first drone.
        remote.connectToDrone(workshop, "not-the-key");
        idle(Duration.ofSeconds(1));
        assertEquals(1, refused.size());
        assertEquals(workshop, refused.get(0));
        assertEquals("Bebop2-Thermal", ((DroneModel) mModelStore.getModel()).getName());

        // With the right key the refusal count stays at 1, the device state is back at 5, and the
        // store now holds a model for the workshop drone, which reports no accessories.
        remote.connectToDrone(workshop, "workshop42");
        idle(Duration.ofSeconds(2));
        assertEquals(1, refused.size());
        assertEquals(5, mDeviceConnector.getDeviceState());
        BebopModel drone = (BebopModel) mModelStore.getModel();
        assertEquals("Bebop2-Workshop", drone.getName());
        assertTrue(drone.getConnectionState().isDroneConnected());
        assertFalse(drone.getAccessories().iterator().hasNext());
    }

    @Test
    public void aRefusedKeyIsNotKeptSoThePasswordIsAskedAgain() {
        connectedDrone();
        SkyControllerModel remote = mModelStore.getRemoteCtrlModel();
        // Built directly rather than taken from a scan, so this test needs no provider or scan
        // listener.
        DroneConnectionInfo workshop = new DroneConnectionInfo("Bebop2-Workshop", "Bebop2-Workshop", true, true, 3, false, false);

        remote.connectToDrone(workshop, "wrong-key");
        idle(Duration.ofSeconds(1));

        // After the refusal, the remote's own list must still hold the entry, not marked known,
        // and a new connect without a key must ask for the password; returning inside the loop
        // passes, and reaching its end means the entry is not listed.
        for (DroneConnectionInfo info : remote.getDroneList()) {
            if (info.getName().equals("Bebop2-Workshop")) {
                assertFalse(info.isKnown());
                final boolean[] passwordAsked = {false};
                remote.connectToDrone(info, new SkyControllerModel.SecurityListener() {
                    @Override
                    public void onPasswordNeeded() {
                        passwordAsked[0] = true;
                    }
                });
                assertTrue(passwordAsked[0]);
                return;
            }
        }
        throw new AssertionError("the workshop drone is not listed");
    }

    @Test
    public void turningTheThermalCameraOnAndOffChangesItsState() {
        BebopModel drone = connectedDrone();
        // Each check below re-reads the list after idling rather than reusing this first state
        // object.
        ThermalCamState camera = drone.getThermalCamStateList().iterator().next();
        assertFalse(camera.isActive());

        drone.enableThermal(camera.getId(), true);
        idle(Duration.ofSeconds(1));
        assertTrue(drone.getThermalCamStateList().iterator().next().isActive());

        drone.enableThermal(camera.getId(), false);
        idle(Duration.ofSeconds(1));
        assertFalse(drone.getThermalCamStateList().iterator().next().isActive());
    }

    @Test
    public void modelListenersHearEachChangeAndStoreListenersHearTheModelAtOnce() {
        BebopModel drone = connectedDrone();
        // One-element array so that the anonymous listener can count model changes.
        final int[] changes = {0};
        drone.addListener(new Model.Listener() {
            @Override
            public void onChange() {
                changes[0]++;
            }
        });
        final List<Model> models = new ArrayList<>();
        mModelStore.addListener(new ModelStore.Listener() {
            @Override
            public void onModelChange(Model model) {
                models.add(model);
            }
        });
        // Adding a store listener calls it at once with the current model, before any change; that
        // call is the single entry expected here.
        assertEquals(1, models.size());
        assertSame(drone, models.get(0));

        drone.takeOff();
        // Thirteen seconds of looper time after takeoff: the drone must be flying above its start,
        // battery down from 100 to 98, and the model listener must have heard at least three
        // changes.
        idle(Duration.ofSeconds(13));

        assertTrue(drone.isFlying());
        assertTrue(drone.getRelativeAltitude() > 0);
        assertEquals(98, drone.getBatteryLevel());
        assertTrue(changes[0] >= 3);
    }

    @Test
    public void unpluggingTheRemoteLeavesBothKnownButDisconnectedAndPluggingItInReconnects() {
        BebopModel drone = connectedDrone();

        // Unplugging goes through the USB manager shadow; one second later both states are 2, the
        // same drone model stays in the store marked disconnected, and the remote model is gone.
        ShadowRemoteUsbManager.unplug(context());
        idle(Duration.ofSeconds(1));

        assertEquals(2, mDeviceConnector.getDeviceState());
        assertEquals(2, mDeviceConnector.getRemoteCtrlState());
        assertFalse(drone.getConnectionState().isDroneConnected());
        assertSame(drone, mModelStore.getModel());
        assertNull(mModelStore.getRemoteCtrlModel());

        // Android opens the home screen for the remote plugged in again.
        Robolectric.buildActivity(HomeActivity.class, ShadowRemoteUsbManager.plug()).create();
        idle(Duration.ofSeconds(2));
        assertEquals(5, mDeviceConnector.getRemoteCtrlState());
        assertEquals(5, mDeviceConnector.getDeviceState());
    }

    @Test
    public void withoutTheRemoteThePhoneJoinsAndForgetsTheDroneNetworkItself() {
        WifiManager wifiManager = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);

        // The SSID is passed with its quotes, the form WifiConfiguration.SSID uses, and comes back
        // unchanged as the only configured network.
        assertTrue(mDeviceConnector.connectToSsid("\"Disco-Field\""));
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertEquals("\"Disco-Field\"", wifiManager.getConfiguredNetworks().get(0).SSID);

        // Forgetting by the same quoted SSID leaves no configured network.
        mDeviceConnector.forgetNetwork("\"Disco-Field\"");
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void followMeLacksAltitudeOnTheGroundAndWouldGainFromClimbing() {
        BebopModel drone = connectedDrone();
        // On the ground the requirement container holds request type (2, 6); three seconds after
        // takeoff neither (2, 6) nor (2, 2) is there, and the improvement container holds (1, 6).
        assertTrue(drone.getFollowMeRequirementContainer().hasOneRequestType(2, 6));

        drone.takeOff();
        idle(Duration.ofSeconds(3));

        assertFalse(drone.getFollowMeRequirementContainer().hasOneRequestType(2, 6));
        assertFalse(drone.getFollowMeRequirementContainer().hasOneRequestType(2, 2));
        assertTrue(drone.getFollowMeImprovementContainer().hasOneRequestType(1, 6));
    }
}
