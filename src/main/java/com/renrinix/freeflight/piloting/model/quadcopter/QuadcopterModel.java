/*
 * Keeps the quadcopter settings the drone reports and sends piloting and setting commands to it.
 * State arrives through onState, which stores the four bounded settings and hands every other key
 * to DroneModel; the getters return those stored values. The setters only send a command and never
 * touch the fields, so a getter shows a new value only after the drone reports it back.
 */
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

    /**
     * All four settings start with zero values and bounds until the drone's first report replaces
     * them.
     */
    @NonNull
    private DoubleBoundedState mTimeLapseInterval = new DoubleBoundedState(0, 0, 0);
    @NonNull
    private DoubleBoundedState mMaxTiltState = new DoubleBoundedState(0, 0, 0);
    @NonNull
    private DoubleBoundedState mMaxVerticalSpeedState = new DoubleBoundedState(0, 0, 0);
    @NonNull
    private DoubleBoundedState mMaxRotationSpeedState = new DoubleBoundedState(0, 0, 0);

    public QuadcopterModel(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name,
                           @Nullable ARDeviceController deviceController) {
        super(product, name, deviceController);
    }

    @Override
    protected boolean onState(@NonNull String key, @Nullable Object value) {
        // Each handled key replaces its field with a new object and returns true; the value is
        // cast to float[], so a value of another type throws ClassCastException.
        switch (key) {
            case ARDeviceController.STATE_TIME_LAPSE_INTERVAL:
                mTimeLapseInterval = toBoundedState((float[]) value);
                return true;
            case ARDeviceController.STATE_MAX_TILT:
                mMaxTiltState = toBoundedState((float[]) value);
                return true;
            case ARDeviceController.STATE_MAX_VERTICAL_SPEED:
                mMaxVerticalSpeedState = toBoundedState((float[]) value);
                return true;
            case ARDeviceController.STATE_MAX_ROTATION_SPEED:
                mMaxRotationSpeedState = toBoundedState((float[]) value);
                return true;
            default:
                // Unhandled keys go to DroneModel, and its return value is passed back unchanged.
                return super.onState(key, value);
        }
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

    /**
     * Sends the piloting values, each a percentage from -100 to 100 of the maximum tilt (roll,
     * pitch), rotation speed (yaw) and vertical speed (gaz).
     */
    public void setPilotingCommand(int roll, int pitch, int yaw, int gaz) {
        // The flag sent before the four values is 1 when roll or pitch is nonzero and 0 otherwise;
        // yaw and gaz never set it, so roll 0, pitch 20 gives 1, while roll 0, pitch 0, yaw 50
        // gives 0.
        sendCommand(ARDeviceController.COMMAND_PILOTING, roll != 0 || pitch != 0 ? 1 : 0, roll, pitch, yaw, gaz);
    }

    /**
     * Points the camera, in degrees.
     */
    public void setCameraOrientation(float tilt, float pan) {
        // Tilt and pan go as one two-element array, tilt first.
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_CAMERA_ORIENTATION,
                new float[]{tilt, pan});
    }

    @NonNull
    public DoubleBoundedState getMaxTiltState() {
        return mMaxTiltState;
    }

    public void setMaxTilt(float degrees) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_MAX_TILT, degrees);
    }

    @NonNull
    public DoubleBoundedState getMaxVerticalSpeedState() {
        return mMaxVerticalSpeedState;
    }

    public void setMaxVerticalSpeed(float metersPerSecond) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_MAX_VERTICAL_SPEED, metersPerSecond);
    }

    @NonNull
    public DoubleBoundedState getMaxRotationSpeedState() {
        return mMaxRotationSpeedState;
    }

    public void setMaxRotationSpeed(float degreesPerSecond) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_MAX_ROTATION_SPEED, degreesPerSecond);
    }
}
