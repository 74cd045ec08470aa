package com.renrinix.freeflight.piloting.model.bebop;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ACCESSORYSTATE_CONNECTEDACCESSORIES_ACCESSORY_TYPE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.followme.FollowMeDroneRequests;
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
    private final FollowMeDroneRequests mFollowMeImprovementContainer = new FollowMeDroneRequests();

    /**
     * A drone setting that the drone may not offer, and its value.
     */
    public static class SettingState {
        private final boolean mSettingAvailable;
        private final boolean mEnabled;

        public SettingState(boolean settingAvailable, boolean enabled) {
            mSettingAvailable = settingAvailable;
            mEnabled = enabled;
        }

        public boolean isSettingAvailable() {
            return mSettingAvailable;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }

    /** Flip directions. */
    public static final int FLIP_NONE = 4;
    /** Bits of the animations availability. */
    public static final int ANIMATIONS_FLIPS = 1;
    public static final int ANIMATIONS_MOVES = 2;

    @NonNull
    private List<Accessory> mAccessories = Collections.emptyList();
    @NonNull
    private List<ThermalCamState> mThermalCamStates = Collections.emptyList();
    @Nullable
    private EulerAngles mThermalCamEulerAngles;
    @NonNull
    private SettingState mMotionDetectionState = new SettingState(false, false);
    private int mMotionState;
    private int mCurrentFlipDirection = FLIP_NONE;
    private int mAnimationsAvailability;
    private int mPilotingMode;
    private int mBehaviorMode;
    private int mMoveToStatus;
    private int mPilotedPOIStatus;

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
            case ARDeviceController.STATE_MOTION_DETECTION:
                mMotionDetectionState = new SettingState(true, (Boolean) value);
                return true;
            case ARDeviceController.STATE_MOTION:
                mMotionState = (Integer) value;
                return true;
            case ARDeviceController.STATE_ANIMATIONS:
                mAnimationsAvailability = (Integer) value;
                return true;
            case ARDeviceController.STATE_PILOTING_MODE:
                mPilotingMode = (Integer) value;
                return true;
            case ARDeviceController.STATE_BEHAVIOR_MODE:
                mBehaviorMode = (Integer) value;
                return true;
            case ARDeviceController.STATE_MOVE_TO:
                mMoveToStatus = (Integer) value;
                return true;
            case ARDeviceController.STATE_PILOTED_POI:
                mPilotedPOIStatus = (Integer) value;
                return true;
            case ARDeviceController.STATE_FOLLOW_ME_IMPROVEMENTS:
                setFollowMeRequests(mFollowMeImprovementContainer, (int[]) value);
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

    /**
     * @return the hand launch setting: the drone takes off when thrown
     */
    @NonNull
    public SettingState getMotionDetectionState() {
        return mMotionDetectionState;
    }

    public void setMotionDetectionState(boolean enabled) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_MOTION_DETECTION, enabled);
    }

    /**
     * @return 0 steady, 1 moving (ready to be thrown)
     */
    public int getMotionState() {
        return mMotionState;
    }

    /**
     * Stops waiting to be thrown; the drone stays landed.
     */
    public void cancelInHandTakeOff() {
        sendCommand(ARDeviceController.COMMAND_CANCEL_HAND_LAUNCH);
    }

    /**
     * @return the flip chosen on the screen: 0 front, 1 back, 2 left, 3 right, or FLIP_NONE
     */
    public int getCurrentFlipDirection() {
        return mCurrentFlipDirection;
    }

    public void setCurrentFlipDirection(int flipDirection) {
        if (mCurrentFlipDirection != flipDirection) {
            mCurrentFlipDirection = flipDirection;
            notifyListener();
        }
    }

    /**
     * @return the animations the drone can do now: ANIMATIONS_FLIPS and ANIMATIONS_MOVES bits
     */
    public int getAnimationsAvailability() {
        return mAnimationsAvailability;
    }

    /**
     * @return whether the drone offers moving animations besides flips
     */
    public boolean areAnimationsAvailable() {
        return (mAnimationsAvailability & ANIMATIONS_MOVES) != 0;
    }

    public void stopAnimations() {
        sendCommand(ARDeviceController.COMMAND_STOP_ANIMATIONS);
    }

    /**
     * @return 0 none, 1 look at, 2 follow
     */
    public int getPilotingMode() {
        return mPilotingMode;
    }

    public int getBehaviorMode() {
        return mBehaviorMode;
    }

    /**
     * Asks the drone to follow or look at the phone, or to stop (piloting mode 0). The drone
     * refuses to follow unless it flies with a GPS fix.
     *
     * @param pilotingMode 0 none, 1 look at, 2 follow
     * @param behaviorMode 0 geographic, 1 relative, 2 look at
     */
    public void setFollowMeMode(int pilotingMode, int behaviorMode) {
        sendCommand(ARDeviceController.COMMAND_SET_FOLLOW_ME, pilotingMode, behaviorMode);
    }

    /**
     * @return whether the drone's GPS has a fix
     */
    public boolean getGpsFixStatus() {
        return isGpsFixed();
    }

    /**
     * @return 0 none, 1 running
     */
    public int getMoveToStatus() {
        return mMoveToStatus;
    }

    /**
     * @return where the drone moves to, or null when it does not
     */
    @Nullable
    public Location getMoveToLocation() {
        return null;
    }

    public boolean isInMoveToMode() {
        return mMoveToStatus == 1;
    }

    public void cancelMoveTo() {
        sendCommand(ARDeviceController.COMMAND_CANCEL_MOVE_TO);
    }

    /**
     * @return 0 none, 1 running
     */
    public int getPilotedPOIStatus() {
        return mPilotedPOIStatus;
    }

    /**
     * @return the point the drone looks at, or null when it does not
     */
    @Nullable
    public Location getPilotedPOILocation() {
        return null;
    }

    public boolean isInPilotedPOIMode() {
        return mPilotedPOIStatus == 1;
    }

    public void stopPilotedPOI() {
        sendCommand(ARDeviceController.COMMAND_STOP_PILOTED_POI);
    }

    /**
     * @return what would improve each follow me piloting mode
     */
    @NonNull
    public FollowMeDroneRequests getFollowMeImprovementContainer() {
        return mFollowMeImprovementContainer;
    }
}
