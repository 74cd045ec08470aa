/*
 * Mirrors a drone's state from its ARDeviceController and sends it commands. The controller
 * listener set up in the constructor turns link changes into mConnectionState and passes every
 * reported key and value to onState, which writes one field and returns whether the key was known;
 * only then are the model's listeners notified. Setters that change the drone only send a command,
 * and the matching field moves only when the drone reports the key back, while the photo and video
 * counts and the photo capture state are set on the phone and notify at once. destroy must be
 * called when the model is dropped, or the controller keeps feeding it.
 */
package com.renrinix.freeflight.core.model;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.followme.FollowMeDroneRequests;
import com.renrinix.freeflight.piloting.alert.AlertContainer;
import com.renrinix.freeflight.core.connection.ConnectionManager;
import com.renrinix.freeflight.piloting.model.WifiCountry;
import com.renrinix.freeflight.piloting.model.rccontroller.RcControllerModel;
import com.renrinix.freeflight.piloting.ui.util.WifiLocalisationState;
import com.renrinix.freeflight.util.DoubleBoundedState;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a drone as its device controller reports it, and the commands sent to it. Without a
 * device controller (see DummyModel) the model stays disconnected and sends nothing.
 */
public abstract class DroneModel extends Model {

    /**
     * Whether the drone's sensors are calibrated.
     */
    public static class CalibrationState {
        private final boolean mDroneCalibrated;

        public CalibrationState(boolean droneCalibrated) {
            mDroneCalibrated = droneCalibrated;
        }

        public boolean isDroneCalibrated() {
            return mDroneCalibrated;
        }
    }

    /** Flying states, as the drone reports them. */
    public static final int FLYING_STATE_UNKNOWN = -1;
    /**
     * Values 0 and 5 to 7 have no constant here; isFlying treats them, like FLYING_STATE_UNKNOWN,
     * as being on the ground.
     */
    public static final int FLYING_STATE_TAKING_OFF = 1;
    public static final int FLYING_STATE_HOVERING = 2;
    public static final int FLYING_STATE_FLYING = 3;
    public static final int FLYING_STATE_LANDING = 4;
    public static final int FLYING_STATE_EMERGENCY_LANDING = 8;

    /**
     * Fixed at construction; getType maps it to a home screen picture.
     */
    @NonNull
    private final ARDISCOVERY_PRODUCT_ENUM mProduct;
    /**
     * Null for a model without a drone; the constructor, destroy, sendCommand and
     * getDiscoveryDeviceService each check it before use.
     */
    @Nullable
    private final ARDeviceController mDeviceController;
    @Nullable
    private RcControllerModel mRcControllerModel;

    /**
     * This class only ever sets STATE_NOT_CONNECTED or STATE_DRONE_CONNECTED;
     * STATE_REMOTE_CTRL_CONNECTED never comes from here.
     */
    @NonNull
    private ConnectionManager.ConnectionState mConnectionState = ConnectionManager.ConnectionState.STATE_NOT_CONNECTED;
    @NonNull
    private String mName;
    /**
     * Zero until the drone first reports STATE_BATTERY.
     */
    private int mBatteryLevel;
    @Nullable
    private String mSoftwareVersion;
    @NonNull
    private String mProductSerial = "";
    @NonNull
    private String mCpuId = "";
    /**
     * The reported int is narrowed to a short, keeping only its low 16 bits.
     */
    private short mRssi;
    private boolean mGpsFixed;
    /**
     * Latitude, longitude and altitude at indexes 0, 1 and 2; the array the controller passed is
     * kept as it is, and it stays null until the first STATE_POSITION.
     */
    @Nullable
    private double[] mPosition;
    @NonNull
    private final AlertContainer mAlertContainer = new AlertContainer();
    @NonNull
    private final FollowMeDroneRequests mFollowMeRequirementContainer = new FollowMeDroneRequests();
    /**
     * Starts unknown, so isFlying is false and isOnTheGround true before the first report.
     */
    private int mFlyingState = FLYING_STATE_UNKNOWN;
    /**
     * Starts true, so the drone counts as calibrated until it reports otherwise.
     */
    private boolean mCalibrated = true;
    @Nullable
    private String mMassStoragePath;
    private int mMemorySizeInMByte;
    private int mUsedMemorySizeInMByte;
    /**
     * Becomes true on the first photo or video count report, and no code here sets it back to
     * false.
     */
    private boolean mMassStorageContentCmdSupported;
    private short mPhotoCount;
    private short mVideoCount;
    /**
     * Empty until the drone reports a run; a report with a different id clears
     * mMediaCountTakenDuringRun.
     */
    @NonNull
    private String mRunId = "";
    /**
     * Counted on the phone: one per STATE_MEDIA_TAKEN event, reset when the run id changes.
     */
    private int mMediaCountTakenDuringRun;
    private boolean mVideoRecording;
    private boolean mPictureBusy;
    private float mSpeed;
    private boolean mReturningHome;
    private int mVideoResolution;
    private boolean mAutoRecord;
    private boolean mTimeLapse;
    private int mPictureFormat;
    private int mVideoStreamMode;
    /**
     * Never reported by the drone; only setPhotoCaptureState changes it.
     */
    private int mPhotoCaptureState;
    /**
     * Both bounded states hold three zeros until the drone reports the three floats that
     * toBoundedState passes on in order.
     */
    @NonNull
    private DoubleBoundedState mMaxAltitudeState = new DoubleBoundedState(0, 0, 0);
    @NonNull
    private DoubleBoundedState mMaxDistanceState = new DoubleBoundedState(0, 0, 0);
    /**
     * Starts with automatic country mode off and no country; each Wi-Fi report replaces one of the
     * two halves.
     */
    @NonNull
    private WifiLocalisationState mWifiLocalisationState = new WifiLocalisationState(false, null);
    /**
     * True from STATE_ALL_STATES_SENT until the link drops.
     */
    private boolean mConnectionProtocolEnded;

    private final ARDeviceController.Listener mControllerListener = new ARDeviceController.Listener() {
        @Override
        public void onConnectionChanged(ARDeviceController controller, int state) {
            // Only STATE_RUNNING counts as connected; a starting or stopped controller both map to
            // STATE_NOT_CONNECTED.
            ConnectionManager.ConnectionState connectionState = state == ARDeviceController.STATE_RUNNING
                    ? ConnectionManager.ConnectionState.STATE_DRONE_CONNECTED
                    : ConnectionManager.ConnectionState.STATE_NOT_CONNECTED;
            // Listeners are told only on a real change, so for example a second stopped event in a
            // row notifies nothing.
            if (connectionState != mConnectionState) {
                mConnectionState = connectionState;
                // Cleared on each loss of link so that after reconnecting, connectionProtocolEnded
                // stays false until the drone sends all its states again.
                if (!connectionState.isDroneConnected()) {
                    mConnectionProtocolEnded = false;
                }
                notifyListener();
            }
        }

        @Override
        public void onStateChanged(ARDeviceController controller, String key, Object value) {
            // Unknown keys make onState return false, so they cause no notification.
            if (onState(key, value)) {
                notifyListener();
            }
        }
    };

    /**
     * @param deviceController the link to the drone, or null for a model that stands for no drone
     */
    protected DroneModel(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name,
                         @Nullable ARDeviceController deviceController) {
        mProduct = product;
        mName = name;
        mDeviceController = deviceController;
        // With no controller there is no listener, so the model stays STATE_NOT_CONNECTED with its
        // starting values.
        if (deviceController != null) {
            deviceController.addListener(mControllerListener);
            // A controller already running at construction is taken as connected at once instead
            // of waiting for a connection change.
            if (deviceController.getState() == ARDeviceController.STATE_RUNNING) {
                mConnectionState = ConnectionManager.ConnectionState.STATE_DRONE_CONNECTED;
            }
        }
    }

    /**
     * Stops following the device controller; called when the model is replaced.
     */
    public void destroy() {
        // After this the model keeps its last values but no longer changes from the drone.
        if (mDeviceController != null) {
            mDeviceController.removeListener(mControllerListener);
        }
    }

    /**
     * Reads one state the drone reports. Subclasses read their own states and pass the others on.
     *
     * @return whether a value of the model changed
     */
    protected boolean onState(@NonNull String key, @Nullable Object value) {
        // Each case casts value to the type its key carries; another type throws
        // ClassCastException, and null under an Integer, Boolean or Float key throws
        // NullPointerException on unboxing. Any known key returns true even when the new value
        // equals the old one, so listeners are told on every such report.
        switch (key) {
            case ARDeviceController.STATE_NAME:
                mName = (String) value;
                break;
            case ARDeviceController.STATE_BATTERY:
                mBatteryLevel = (Integer) value;
                break;
            case ARDeviceController.STATE_SOFTWARE_VERSION:
                mSoftwareVersion = (String) value;
                break;
            case ARDeviceController.STATE_SERIAL:
                mProductSerial = (String) value;
                break;
            case ARDeviceController.STATE_CPU_ID:
                mCpuId = (String) value;
                break;
            case ARDeviceController.STATE_RSSI:
                // Unboxed to int first, then narrowed to short.
                mRssi = (short) (int) (Integer) value;
                break;
            case ARDeviceController.STATE_GPS_FIXED:
                mGpsFixed = (Boolean) value;
                break;
            case ARDeviceController.STATE_FOLLOW_ME_REQUIREMENTS:
                // One array of request types fills both follow me modes.
                setFollowMeRequests(mFollowMeRequirementContainer, (int[]) value);
                break;
            case ARDeviceController.STATE_ALERTS:
                mAlertContainer.setAlerts((int[]) value);
                break;
            case ARDeviceController.STATE_POSITION:
                mPosition = (double[]) value;
                break;
            case ARDeviceController.STATE_FLYING_STATE:
                mFlyingState = (Integer) value;
                break;
            case ARDeviceController.STATE_CALIBRATED:
                mCalibrated = (Boolean) value;
                break;
            case ARDeviceController.STATE_MASS_STORAGE_PATH:
                mMassStoragePath = (String) value;
                break;
            case ARDeviceController.STATE_MASS_STORAGE_SIZE:
                mMemorySizeInMByte = (Integer) value;
                break;
            case ARDeviceController.STATE_MASS_STORAGE_USED:
                mUsedMemorySizeInMByte = (Integer) value;
                break;
            case ARDeviceController.STATE_PHOTO_COUNT:
                // A photo or video count report shows that the drone counts its media itself.
                mMassStorageContentCmdSupported = true;
                mPhotoCount = (short) (int) (Integer) value;
                break;
            case ARDeviceController.STATE_VIDEO_COUNT:
                mMassStorageContentCmdSupported = true;
                mVideoCount = (short) (int) (Integer) value;
                break;
            case ARDeviceController.STATE_RUN_ID:
                // Compared before assigning: with run "A" held, a report of "B" sets the count to
                // 0, while "A" again keeps it.
                if (!mRunId.equals(value)) {
                    mMediaCountTakenDuringRun = 0;
                }
                mRunId = (String) value;
                break;
            case ARDeviceController.STATE_MEDIA_TAKEN:
                // The value is ignored; each event adds one.
                mMediaCountTakenDuringRun++;
                break;
            case ARDeviceController.STATE_VIDEO_RECORDING:
                // Only the value 1 means recording; any other value means not recording.
                mVideoRecording = (Integer) value == 1;
                break;
            case ARDeviceController.STATE_PICTURE_STATE:
                // Only the value 1 marks a photo being taken; getMediaRecordingState then returns
                // 2.
                mPictureBusy = (Integer) value == 1;
                break;
            case ARDeviceController.STATE_SPEED:
                mSpeed = (Float) value;
                break;
            case ARDeviceController.STATE_RETURNING_HOME:
                mReturningHome = (Boolean) value;
                break;
            case ARDeviceController.STATE_VIDEO_RESOLUTION:
                mVideoResolution = (Integer) value;
                break;

            case ARDeviceController.STATE_AUTO_RECORD:
                mAutoRecord = (Boolean) value;
                break;
            case ARDeviceController.STATE_TIME_LAPSE:
                mTimeLapse = (Boolean) value;
                break;
            case ARDeviceController.STATE_PICTURE_FORMAT:
                mPictureFormat = (Integer) value;
                break;
            case ARDeviceController.STATE_VIDEO_STREAM_MODE:
                mVideoStreamMode = (Integer) value;
                break;
            case ARDeviceController.STATE_MAX_ALTITUDE:
                mMaxAltitudeState = toBoundedState((float[]) value);
                break;
            case ARDeviceController.STATE_MAX_DISTANCE:
                mMaxDistanceState = toBoundedState((float[]) value);
                break;
            case ARDeviceController.STATE_WIFI_COUNTRY:
                // Keeps the automatic mode flag and replaces only the country.
                mWifiLocalisationState = new WifiLocalisationState(mWifiLocalisationState.isInAutoCountryMode(),
                        WifiCountry.fromCode((String) value));
                break;
            case ARDeviceController.STATE_WIFI_AUTO_COUNTRY:
                // Keeps the country and replaces only the automatic mode flag.
                mWifiLocalisationState = new WifiLocalisationState((Boolean) value, mWifiLocalisationState.getWifiCountry());
                break;
            case ARDeviceController.STATE_ALL_STATES_SENT:
                mConnectionProtocolEnded = true;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Gives the request types that the drone reports to both follow me piloting modes (1 look at,
     * 2 follow).
     */
    protected static void setFollowMeRequests(@NonNull FollowMeDroneRequests requests, @NonNull int[] types) {
        // Boxes each int so the types fit the list that setRequestTypes takes.
        List<Integer> typeList = new ArrayList<>();
        for (int type : types) {
            typeList.add(type);
        }
        requests.setRequestTypes(1, typeList);
        requests.setRequestTypes(2, typeList);
    }

    @NonNull
    protected static DoubleBoundedState toBoundedState(@NonNull float[] value) {
        // Reads the first three floats, in order; an array shorter than three throws
        // ArrayIndexOutOfBoundsException.
        return new DoubleBoundedState(value[0], value[1], value[2]);
    }

    /**
     * Sends a command to the drone; without a connected drone nothing is sent.
     */
    protected void sendCommand(@NonNull String command, Object... args) {
        // Only a missing controller stops the command here; mConnectionState is not checked.
        if (mDeviceController != null) {
            mDeviceController.sendCommand(command, args);
        }
    }

    @NonNull
    public ConnectionManager.ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * @return whether the drone has sent all its states since the link was made
     */
    public boolean connectionProtocolEnded() {
        return mConnectionProtocolEnded;
    }

    @NonNull
    public ARDISCOVERY_PRODUCT_ENUM getProduct() {
        return mProduct;
    }

    /**
     * @return the picture of the drone on the home screen: 0 Bebop, 1 Bebop 2, 2 Chimera, 3 fixed
     * wing, -1 none
     */
    public int getType() {
        // Any product not listed, such as a plain quadcopter, gives -1.
        switch (mProduct) {
            case ARDISCOVERY_PRODUCT_ARDRONE:
                return 0;
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                return 1;
            case ARDISCOVERY_PRODUCT_CHIMERA:
                return 2;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                return 3;
            default:
                return -1;
        }
    }

    @Nullable
    public ARDiscoveryDeviceService getDiscoveryDeviceService() {
        // Null for a model built without a controller.
        return mDeviceController != null ? mDeviceController.getDeviceService() : null;
    }

    @Nullable
    public RcControllerModel getRcControllerModel() {
        return mRcControllerModel;
    }

    protected void setRcControllerModel(@Nullable RcControllerModel rcControllerModel) {
        mRcControllerModel = rcControllerModel;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * Renames the drone; the model follows when the drone reports its new name.
     */
    public void setName(@NonNull String name) {
        sendCommand(ARDeviceController.COMMAND_SET_NAME, name);
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @Nullable
    @Override
    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    @NonNull
    public String getProductSerial() {
        return mProductSerial;
    }

    public boolean isProductSerialFull() {
        // False until the drone reports a non-empty serial.
        return !mProductSerial.isEmpty();
    }

    /**
     * @return the drone's CPU id, empty while unknown
     */
    @NonNull
    public String getCpuId() {
        return mCpuId;
    }

    public short getRssi() {
        return mRssi;
    }

    public boolean isGpsFixed() {
        return mGpsFixed;
    }

    /**
     * @return whether the drone's last known position was taken with a GPS fix
     */
    public boolean isLocationWithGpsFixed() {
        // A position without a GPS fix, or a fix without a position, both give false.
        return mGpsFixed && mPosition != null;
    }

    /**
     * @return the altitude above the take-off point, in metres
     */
    public double getRelativeAltitude() {
        // Returns 0 before the first position report.
        return mPosition != null ? mPosition[2] : 0;
    }

    /**
     * @return the drone's last known position, or null while unknown
     */
    @Nullable
    public Location getLocation() {
        if (mPosition == null) {
            return null;
        }
        // Builds a new Location on each call, so changing it leaves the model unchanged.
        Location location = new Location("drone");
        location.setLatitude(mPosition[0]);
        location.setLongitude(mPosition[1]);
        location.setAltitude(mPosition[2]);
        return location;
    }

    @NonNull
    public CalibrationState getCalibrationState() {
        // A new object on each call, holding the calibration value at that moment.
        return new CalibrationState(mCalibrated);
    }

    public int getFlyingState() {
        return mFlyingState;
    }

    public boolean isFlying() {
        // Five states count as flying, landing and emergency landing among them; every other
        // value, unknown included, counts as on the ground.
        return mFlyingState == FLYING_STATE_TAKING_OFF || mFlyingState == FLYING_STATE_HOVERING
                || mFlyingState == FLYING_STATE_FLYING || mFlyingState == FLYING_STATE_LANDING
                || mFlyingState == FLYING_STATE_EMERGENCY_LANDING;
    }

    public boolean isOnTheGround() {
        return !isFlying();
    }

    public void takeOff() {
        sendCommand(ARDeviceController.COMMAND_TAKE_OFF);
    }

    public void land() {
        sendCommand(ARDeviceController.COMMAND_LAND);
    }

    /**
     * Taking off again while landing makes the drone hover.
     */
    public void cancelLanding() {
        // In any state but landing nothing is sent, so a take-off is never started from the
        // ground.
        if (mFlyingState == FLYING_STATE_LANDING) {
            sendCommand(ARDeviceController.COMMAND_TAKE_OFF);
        }
    }

    /**
     * Takes a photo; the photo count and the media taken during the run follow.
     */
    public void takePicture() {
        sendCommand(ARDeviceController.COMMAND_TAKE_PICTURE);
    }

    public void startVideoRecording() {
        sendCommand(ARDeviceController.COMMAND_RECORD_VIDEO, true);
    }

    public void stopVideoRecording() {
        sendCommand(ARDeviceController.COMMAND_RECORD_VIDEO, false);
    }

    /**
     * @return 0 recording, 1 ready to record, 2 not available (no drone, or a photo being taken)
     */
    public int getMediaRecordingState() {
        // The link is checked first, so a disconnected drone gives 2 even if its last reports said
        // it was recording.
        if (!mConnectionState.isDroneConnected()) {
            return 2;
        }
        // Recording wins over a photo being taken: recording gives 0; not recording with a photo
        // being taken gives 2; neither gives 1.
        return mVideoRecording ? 0 : mPictureBusy ? 2 : 1;
    }

    /**
     * @return the horizontal speed in metres a second
     */
    public float getSpeed() {
        return mSpeed;
    }

    public boolean isReturningHome() {
        return mReturningHome;
    }

    /**
     * Makes the drone fly back over its take-off point and land, or stops it doing so.
     */
    public void setReturnHome(boolean returnHome) {
        // Settings are sent with the same key the drone reports, and isReturningHome changes only
        // when that report arrives.
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_RETURNING_HOME, returnHome);
    }

    @Nullable
    public String getMassStoragePath() {
        return mMassStoragePath;
    }

    /**
     * @return whether the drone reports its photo and video counts itself
     */
    public boolean isMassStorageContentCmdSupported() {
        return mMassStorageContentCmdSupported;
    }

    public int getMemorySizeInMByte() {
        return mMemorySizeInMByte;
    }

    public int getUsedMemorySizeInMByte() {
        return mUsedMemorySizeInMByte;
    }

    /**
     * Sets the photo count counted on the phone, for a drone that does not report it.
     */
    public void setPhotoCount(short photoCount) {
        // Listeners are told only on a change, so setting 5 twice notifies once; a later
        // STATE_PHOTO_COUNT report overwrites the value.
        if (mPhotoCount != photoCount) {
            mPhotoCount = photoCount;
            notifyListener();
        }
    }

    public void setVideoCount(short videoCount) {
        if (mVideoCount != videoCount) {
            mVideoCount = videoCount;
            notifyListener();
        }
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public int getMediaCount() {
        // The two shorts are added as ints, so 30000 photos and 30000 videos give 60000 instead of
        // wrapping.
        return mPhotoCount + mVideoCount;
    }

    public int getMediaCountTakenDuringRun() {
        return mMediaCountTakenDuringRun;
    }

    /**
     * @return the id of the current run, which starts at each take-off
     */
    @NonNull
    public String getRunId() {
        return mRunId;
    }

    public boolean isAutoRecordEnabled() {
        return mAutoRecord;
    }

    public void setAutoRecord(boolean enabled) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_AUTO_RECORD, enabled);
    }

    public boolean isTimeLapseEnabled() {
        return mTimeLapse;
    }

    public void setTimeLapse(boolean enabled) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_TIME_LAPSE, enabled);
    }

    public int getPictureFormat() {
        return mPictureFormat;
    }

    /**
     * @param format 0 raw, 1 JPEG, 2 snapshot, 3 fish-eye
     */
    public void setPictureFormat(int format) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_PICTURE_FORMAT, format);
    }

    /**
     * @return 0 best recording quality, 1 best streaming quality
     */
    public int getVideoResolution() {
        return mVideoResolution;
    }

    public void setVideoResolution(int videoResolution) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_VIDEO_RESOLUTION, videoResolution);
    }

    public int getVideoStreamMode() {
        return mVideoStreamMode;
    }

    public void setVideoStreamMode(int mode) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_VIDEO_STREAM_MODE, mode);
    }

    /**
     * @return the state of a photo being taken from the piloting screen, kept on the phone
     */
    public int getPhotoCaptureState() {
        return mPhotoCaptureState;
    }

    public void setPhotoCaptureState(int photoCaptureState) {
        // Notifies only when the value changes, like setPhotoCount.
        if (mPhotoCaptureState != photoCaptureState) {
            mPhotoCaptureState = photoCaptureState;
            notifyListener();
        }
    }

    @NonNull
    public DoubleBoundedState getMaxAltitudeState() {
        return mMaxAltitudeState;
    }

    public void setMaxAltitude(float altitude) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_MAX_ALTITUDE, altitude);
    }

    @NonNull
    public DoubleBoundedState getMaxDistanceState() {
        return mMaxDistanceState;
    }

    public void setMaxDistance(float distance) {
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_MAX_DISTANCE, distance);
    }

    @NonNull
    public WifiLocalisationState getWifiLocalisationState() {
        return mWifiLocalisationState;
    }

    /**
     * Sets the Wi-Fi country that the drone follows, out of the automatic country mode.
     */
    public void setWifiCountry(@NonNull WifiCountry country) {
        // Two separate commands, automatic mode off before the country; mWifiLocalisationState
        // changes as the drone reports each key.
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_WIFI_AUTO_COUNTRY, false);
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_WIFI_COUNTRY, country.getCode());
    }

    /**
     * A flight plan runs from the flight plan screen, which this build does not have.
     */
    public boolean isFlightPlanActive() {
        return false;
    }

    public boolean isFollowMeSupported() {
        return false;
    }

    /**
     * Asks the drone to keep the followed target at these percentages of the picture.
     */
    public void requestFollowMeReframing(int percentX, int percentY) {
        // The array is x then y, built anew for each call.
        sendCommand(ARDeviceController.COMMAND_SET_SETTING, ARDeviceController.STATE_FOLLOW_ME_FRAMING,
                new int[]{percentX, percentY});
    }

    /**
     * @return the alerts the drone reports
     */
    @NonNull
    public AlertContainer getAlertContainer() {
        // The same container on each call; STATE_ALERTS reports fill it in place, so a holder sees
        // later alerts.
        return mAlertContainer;
    }

    /**
     * @return what the drone lacks for each follow me piloting mode
     */
    @NonNull
    public FollowMeDroneRequests getFollowMeRequirementContainer() {
        // The same container on each call; STATE_FOLLOW_ME_REQUIREMENTS reports update it in place
        // through setFollowMeRequests.
        return mFollowMeRequirementContainer;
    }
}
