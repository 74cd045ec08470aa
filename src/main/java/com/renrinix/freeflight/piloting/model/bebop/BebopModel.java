package com.renrinix.freeflight.piloting.model.bebop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ACCESSORYSTATE_CONNECTEDACCESSORIES_ACCESSORY_TYPE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The model of a Bebop drone: a quadcopter that can carry accessories such as a thermal camera.
 */
public class BebopModel extends QuadcopterModel {

    @NonNull
    private List<Accessory> mAccessories = Collections.emptyList();
    @NonNull
    private List<ThermalCamState> mThermalCamStates = Collections.emptyList();
    @Nullable
    private EulerAngles mThermalCamEulerAngles;

    public BebopModel(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name,
                      @Nullable ARDeviceController deviceController) {
        super(product, name, deviceController);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean onState(@NonNull String key, @Nullable Object value) {
        switch (key) {
            case ARDeviceController.STATE_ACCESSORIES:
                List<Accessory> accessories = new ArrayList<>();
                for (ARDeviceController.Accessory accessory : (List<ARDeviceController.Accessory>) value) {
                    accessories.add(new Accessory(accessory.id,
                            ARCOMMANDS_ARDRONE3_ACCESSORYSTATE_CONNECTEDACCESSORIES_ACCESSORY_TYPE_ENUM.values()[accessory.type],
                            accessory.uid, accessory.swVersion));
                }
                mAccessories = accessories;
                return true;
            case ARDeviceController.STATE_THERMAL_CAMERAS:
                List<ThermalCamState> states = new ArrayList<>();
                for (Map.Entry<Byte, Boolean> camera : ((Map<Byte, Boolean>) value).entrySet()) {
                    states.add(new ThermalCamState(camera.getKey(), camera.getValue()));
                }
                mThermalCamStates = states;
                return true;
            case ARDeviceController.STATE_THERMAL_ALIGNMENT:
                float[] angles = (float[]) value;
                mThermalCamEulerAngles = new EulerAngles(angles[0], angles[1], angles[2]);
                return true;
            default:
                return super.onState(key, value);
        }
    }

    /**
     * @return the accessories the drone reports, a list equal to an earlier one when nothing changed
     */
    @NonNull
    public Iterable<? extends Accessory> getAccessories() {
        return mAccessories;
    }

    /**
     * @return one state per thermal camera, telling whether the stream comes from it
     */
    @NonNull
    public Iterable<ThermalCamState> getThermalCamStateList() {
        return mThermalCamStates;
    }

    /**
     * @return how the thermal camera is turned against the front camera, or null while unknown
     */
    @Nullable
    public EulerAngles getThermalCamEulerAngles() {
        return mThermalCamEulerAngles;
    }

    /**
     * Switches the stream to the thermal camera with that id, or back to the front camera.
     */
    public void enableThermal(byte camId, boolean enable) {
        sendCommand(ARDeviceController.COMMAND_ENABLE_THERMAL, camId, enable);
    }

    @Override
    public boolean isFollowMeSupported() {
        return true;
    }
}
