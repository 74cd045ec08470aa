package com.renrinix.arsdk.arcontroller;

import android.os.Handler;
import android.os.Looper;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.simulator.SimulatedDevice;
import com.renrinix.controller.video.decoder.ARStream2MediaCodecVideoDecoder;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the drone SDK's device controller: the link to one discovered device (here a
 * simulated one). start() connects, then every state of the device is reported once and again on
 * each change; sendCommand() sends a command that the device acts on. Listeners are called on the
 * main thread. The keys below are this stand-in's own protocol.
 */
public class ARDeviceController {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_STOPPING = 3;

    // States of every device
    public static final String STATE_NAME = "name";                         // String
    public static final String STATE_BATTERY = "battery";                   // Integer, percent
    public static final String STATE_SOFTWARE_VERSION = "softwareVersion";  // String
    public static final String STATE_HARDWARE_VERSION = "hardwareVersion";  // String
    public static final String STATE_SERIAL = "serial";                     // String
    public static final String STATE_CALIBRATED = "calibrated";             // Boolean
    public static final String STATE_ALL_STATES_SENT = "allStatesSent";     // Boolean

    // States of a drone
    public static final String STATE_CPU_ID = "cpuId";                      // String
    public static final String STATE_RSSI = "rssi";                         // Integer, dBm
    public static final String STATE_GPS_FIXED = "gpsFixed";               // Boolean
    public static final String STATE_GPS_SATELLITES = "gpsSatellites";     // Integer
    public static final String STATE_POSITION = "position";                 // double[] {latitude, longitude, altitude}
    public static final String STATE_HOME_LOCATED = "homeLocated";          // Boolean
    public static final String STATE_FLYING_STATE = "flyingState";          // Integer, 0 landed .. 8
    public static final String STATE_ALERTS = "alerts";                     // int[] of {type, level} pairs: type 4 battery, level 2 low, 3 critical
    public static final String STATE_SPEED = "speed";                       // Float, m/s
    public static final String STATE_RETURNING_HOME = "returningHome";      // Boolean
    public static final String STATE_CAMERA_ORIENTATION = "cameraOrientation"; // float[] {tilt, pan}, degrees
    public static final String STATE_MAX_TILT = "maxTilt";                  // float[] {current, min, max}, degrees
    public static final String STATE_MAX_VERTICAL_SPEED = "maxVerticalSpeed"; // float[] {current, min, max}, m/s
    public static final String STATE_MAX_ROTATION_SPEED = "maxRotationSpeed"; // float[] {current, min, max}, degrees/s
    public static final String STATE_VIDEO_RESOLUTION = "videoResolution";  // Integer, 0 best recording, 1 best streaming
    public static final String STATE_PILOTING_MODE = "pilotingMode";        // Integer, 0 none, 1 look at, 2 follow
    public static final String STATE_BEHAVIOR_MODE = "behaviorMode";        // Integer
    public static final String STATE_ANIMATIONS = "animations";             // Integer, bit 0 flips available
    public static final String STATE_MOVE_TO = "moveTo";                    // Integer, 0 none, 1 running
    public static final String STATE_PILOTED_POI = "pilotedPoi";            // Integer, 0 none, 1 running
    public static final String STATE_FOLLOW_ME_REQUIREMENTS = "followMeRequirements"; // int[] request types missing to follow
    public static final String STATE_FOLLOW_ME_IMPROVEMENTS = "followMeImprovements"; // int[] request types that would follow better
    public static final String STATE_MASS_STORAGE_PATH = "massStoragePath"; // String
    public static final String STATE_MASS_STORAGE_SIZE = "massStorageSize"; // Integer, MB
    public static final String STATE_MASS_STORAGE_USED = "massStorageUsed"; // Integer, MB
    public static final String STATE_PHOTO_COUNT = "photoCount";            // Integer
    public static final String STATE_VIDEO_COUNT = "videoCount";            // Integer
    public static final String STATE_RUN_ID = "runId";                      // String
    public static final String STATE_MEDIA_TAKEN = "mediaTaken";            // String, path of the last media
    public static final String STATE_VIDEO_RECORDING = "videoRecording";    // Integer, 0 stopped, 1 started, 2 not available
    public static final String STATE_PICTURE_STATE = "pictureState";        // Integer, 0 ready, 1 busy
    public static final String STATE_ACCESSORIES = "accessories";           // List<Accessory> below
    public static final String STATE_THERMAL_CAMERAS = "thermalCameras";    // Map<Byte, Boolean>, id to active
    public static final String STATE_THERMAL_ALIGNMENT = "thermalAlignment"; // float[] {pitch, yaw, roll}
    public static final String STATE_AUTO_RECORD = "autoRecord";            // Boolean
    public static final String STATE_TIME_LAPSE = "timeLapse";              // Boolean
    public static final String STATE_TIME_LAPSE_INTERVAL = "timeLapseInterval"; // float[] {current, min, max}
    public static final String STATE_PICTURE_FORMAT = "pictureFormat";      // Integer
    public static final String STATE_VIDEO_STREAM_MODE = "videoStreamMode"; // Integer
    public static final String STATE_MAX_ALTITUDE = "maxAltitude";          // float[] {current, min, max}
    public static final String STATE_MAX_DISTANCE = "maxDistance";          // float[] {current, min, max}
    public static final String STATE_FLIP = "flip";                          // Integer, last flip direction, 4 none
    public static final String STATE_MOTION_DETECTION = "motionDetection";  // Boolean
    public static final String STATE_MOTION = "motion";                      // Integer, 0 steady, 1 moving
    public static final String STATE_WIFI_COUNTRY = "wifiCountry";          // String, ISO code
    public static final String STATE_WIFI_AUTO_COUNTRY = "wifiAutoCountry"; // Boolean
    public static final String STATE_RC_RECEIVER = "rcReceiver";            // Integer, 0 none, 1 no remote, 2 remote linked
    public static final String STATE_FOLLOW_ME_FRAMING = "followMeFraming"; // int[] {percentX, percentY}

    // States of a remote controller
    public static final String STATE_WIFI_LIST = "wifiList";                // List<WifiNetwork> below
    public static final String STATE_CONNECTED_DRONE = "connectedDrone";    // ARDiscoveryDeviceService, or null
    public static final String STATE_CONNECTING_DRONE = "connectingDrone";  // String ssid, or null
    public static final String EVENT_AUTH_FAILED = "authFailed";            // String ssid, sent on every failure

    // Drone commands
    public static final String COMMAND_SET_NAME = "setName";                // String
    public static final String COMMAND_TAKE_OFF = "takeOff";
    public static final String COMMAND_LAND = "land";
    public static final String COMMAND_PILOTING = "piloting";               // int flag, roll, pitch, yaw, gaz (-100..100)
    public static final String COMMAND_TAKE_PICTURE = "takePicture";
    public static final String COMMAND_RECORD_VIDEO = "recordVideo";        // Boolean start
    public static final String COMMAND_ENABLE_THERMAL = "enableThermal";    // Byte camera id, Boolean enable
    public static final String COMMAND_SET_SETTING = "setSetting";          // String state key, Object value
    public static final String COMMAND_FLIP = "flip";                       // Integer direction
    public static final String COMMAND_STOP_ANIMATIONS = "stopAnimations";
    public static final String COMMAND_CANCEL_MOVE_TO = "cancelMoveTo";
    public static final String COMMAND_STOP_PILOTED_POI = "stopPilotedPoi";
    public static final String COMMAND_CANCEL_HAND_LAUNCH = "cancelHandLaunch";
    public static final String COMMAND_SET_FOLLOW_ME = "setFollowMe";         // Integer piloting mode, Integer behavior mode

    // Remote controller commands
    public static final String COMMAND_REQUEST_WIFI_LIST = "requestWifiList";
    public static final String COMMAND_CONNECT_TO_DRONE = "connectToDrone"; // String ssid, String key or null
    public static final String COMMAND_FORGET_DRONE = "forgetDrone";        // String ssid

    /** Told about the link and the device's states. */
    public interface Listener {
        void onConnectionChanged(ARDeviceController controller, int state);

        void onStateChanged(ARDeviceController controller, String key, Object value);
    }

    /** One accessory as the drone reports it. */
    public static class Accessory {
        public final byte id;
        public final int type;
        public final String uid;
        public final String swVersion;

        public Accessory(byte id, int type, String uid, String swVersion) {
            this.id = id;
            this.type = type;
            this.uid = uid;
            this.swVersion = swVersion;
        }
    }

    /** One Wi-Fi network as a remote controller sees it. */
    public static class WifiNetwork {
        public final String ssid;
        public final int productID;
        public final int rssi;
        public final boolean secured;
        public final boolean saved;
        public final boolean connected;

        public WifiNetwork(String ssid, int productID, int rssi, boolean secured, boolean saved, boolean connected) {
            this.ssid = ssid;
            this.productID = productID;
            this.rssi = rssi;
            this.secured = secured;
            this.saved = saved;
            this.connected = connected;
        }
    }

    private final ARDiscoveryDeviceService mService;
    private final SimulatedDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private volatile int mState = STATE_STOPPED;

    public ARDeviceController(ARDiscoveryDeviceService service) {
        mService = service;
        mDevice = (SimulatedDevice) service.getDevice();
    }

    public ARDiscoveryDeviceService getDeviceService() {
        return mService;
    }

    public void addListener(Listener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public int getState() {
        return mState;
    }

    /**
     * Connects when the device is in reach; otherwise the controller goes back to stopped.
     */
    public void start() {
        if (mState != STATE_STOPPED) {
            return;
        }
        setState(STATE_STARTING);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_STARTING && mDevice.attach(ARDeviceController.this)) {
                    setState(STATE_RUNNING);
                    for (Map.Entry<String, Object> state : mDevice.getStates().entrySet()) {
                        notifyState(state.getKey(), state.getValue());
                    }
                    notifyState(STATE_ALL_STATES_SENT, Boolean.TRUE);
                } else if (mState == STATE_STARTING) {
                    setState(STATE_STOPPED);
                }
            }
        });
    }

    public void stop() {
        if (mState == STATE_STOPPED || mState == STATE_STOPPING) {
            return;
        }
        setState(STATE_STOPPING);
        mDevice.detach(this);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_STOPPED);
            }
        });
    }

    /**
     * Sends a command; it is dropped unless the controller is running.
     */
    public void sendCommand(final String command, final Object... args) {
        if (mState == STATE_RUNNING) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDevice.onCommand(command, args);
                }
            });
        }
    }

    /** Called by the device when it changes a state. */
    public void notifyState(String key, Object value) {
        if (mState == STATE_RUNNING) {
            for (Listener listener : mListeners) {
                listener.onStateChanged(this, key, value);
            }
        }
    }

    /** Called by the device with each frame of its video stream; the SDK's decoder takes it. */
    public void onVideoFrame(byte[] i420, int width, int height, long timestampUs, byte[] userData) {
        if (mState == STATE_RUNNING) {
            ARStream2MediaCodecVideoDecoder.decodeFrame(i420, width, height, timestampUs, userData);
        }
    }

    /** Called by the device when a video stream session starts. */
    public void onSessionMetadata(Map<String, String> metadata) {
        if (mState == STATE_RUNNING) {
            ARStream2MediaCodecVideoDecoder.decodeSessionMetadata(metadata);
        }
    }

    /** Called by the device when the link to it is lost. */
    public void onLinkLost() {
        mDevice.detach(this);
        setState(STATE_STOPPED);
    }

    private void setState(int state) {
        mState = state;
        for (Listener listener : mListeners) {
            listener.onConnectionChanged(this, state);
        }
    }
}
