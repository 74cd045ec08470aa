package com.renrinix.freeflight.piloting;

import android.location.Location;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.location.SmartLocationManager;

/**
 * Where the drone is from the pilot: the distance between the phone's location and the drone's.
 */
public class RelativePositionController {

    @NonNull
    private final DroneModel mDroneModel;
    @NonNull
    private final SmartLocationManager mSmartLocationManager;

    public RelativePositionController(@NonNull DroneModel droneModel, @NonNull SmartLocationManager smartLocationManager) {
        mDroneModel = droneModel;
        mSmartLocationManager = smartLocationManager;
    }

    /**
     * @return the distance in metres, 0 while either location is unknown
     */
    public float getDistanceToDrone() {
        final Location user = mSmartLocationManager.getUserLocation();
        final Location drone = mDroneModel.getLocation();
        if (user == null || drone == null) {
            return 0;
        }
        return user.distanceTo(drone);
    }
}
