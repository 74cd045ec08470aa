package com.renrinix.freeflight.piloting.model.quadcopter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.util.DoubleBoundedState;

/**
 * A drone with four rotors: it hovers, and takes time-lapse photos.
 */
public class QuadcopterModel extends DroneModel {

    @NonNull
    private DoubleBoundedState mTimeLapseInterval = new DoubleBoundedState(0, 0, 0);

    public QuadcopterModel(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name,
                           @Nullable ARDeviceController deviceController) {
        super(product, name, deviceController);
    }

    @Override
    protected boolean onState(@NonNull String key, @Nullable Object value) {
        if (ARDeviceController.STATE_TIME_LAPSE_INTERVAL.equals(key)) {
            mTimeLapseInterval = toBoundedState((float[]) value);
            return true;
        }
        return super.onState(key, value);
    }

    /**
     * @return the time between two time-lapse photos, in seconds, with its bounds
     */
    @NonNull
    public DoubleBoundedState getTimeLapseInterval() {
        return mTimeLapseInterval;
    }

    public void setTimeLapseInterval(float seconds) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_TIME_LAPSE_INTERVAL, seconds);
    }
}
