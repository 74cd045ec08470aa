/*
 * Checks which DroneModel subclass ModelStore.createDroneModel builds for each product code. It
 * also checks that a new store with no drone holds a DummyModel, which stays disconnected, has an
 * empty CPU id and ignores takeOff. modelFor builds every model from the same fixed name and
 * controller, so only the product code differs between calls.
 */
package com.renrinix.freeflight.core.model;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.chimera.ChimeraModel;
import com.renrinix.freeflight.piloting.model.dummy.DummyModel;
import com.renrinix.freeflight.piloting.model.fixedwing.FixedWingModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

    private static DroneModel modelFor(ARDISCOVERY_PRODUCT_ENUM product) {
        return ModelStore.createDroneModel(product, "drone",
                new ARDeviceController(new ARDiscoveryDeviceService("drone", null, 0)));
    }

    @Test
    public void eachProductGetsTheModelOfItsKind() {
        assertEquals(BebopModel.class, modelFor(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2).getClass());
        // Two product codes map to the same model class, so the mapping is not one class per
        // product.
        assertEquals(BebopModel.class, modelFor(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE).getClass());
        assertEquals(ChimeraModel.class, modelFor(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_CHIMERA).getClass());
        assertEquals(FixedWingModel.class, modelFor(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE).getClass());
        assertEquals(QuadcopterModel.class, modelFor(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ANAFI4K).getClass());
    }

    @Test
    public void withoutADroneTheStoreHoldsADisconnectedDummy() {
        DroneModel model = (DroneModel) new ModelStore().getModel();

        assertTrue(model instanceof DummyModel);
        assertFalse(model.getConnectionState().isDroneConnected());
        assertTrue(model.getCpuId().isEmpty());
        // takeOff on the dummy leaves isFlying false.
        model.takeOff();
        assertFalse(model.isFlying());
    }
}
