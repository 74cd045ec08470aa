package com.renrinix.arsdk.simulator;


import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arcontroller.ARDeviceController;

import com.renrinix.arsdk.aracademy.FlightLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in device: a simulated drone with its own Wi-Fi network. Its states change with the
 * commands it gets (name, take-off and landing, piloting, photo, video, thermal camera, settings)
 * and over time: every second in the air it moves with the piloting values and its battery drains.
 * Photos and videos go to a folder that stands for its memory.
 */
public class SimulatedDrone extends SimulatedDevice {

    private static final int TICK_MS = 1000;
    private static final int FLYING_STATE_LANDED = 0;
    private static final int FLYING_STATE_TAKING_OFF = 1;
    private static final int FLYING_STATE_HOVERING = 2;
    private static final int FLYING_STATE_FLYING = 3;
    private static final int FLYING_STATE_LANDING = 4;
    private static final int FLYING_STATE_USER_TAKE_OFF = 6;
    private static final int MEDIA_SIZE_MB = 4;

    private final String mPassword;
    private final File mStorageDir;
    private boolean mLinked;
    private int mRoll;
    private int mPitch;
    private int mGaz;
    private boolean mTicking;
    private int mFlightSeconds;
    /** The log of the flight in progress, written to the storage's "academy" folder at landing. */
    private FlightLog mFlightLog;
    private final double[] mHome = {48.8786, 2.3671};
    private static final int SIGNAL_REPORT_MS = 1000;
    private final Random mRandom = new Random();
    private final int mBaseRssi;
    private final SimulatedVideoStream mVideoStream = new SimulatedVideoStream(this);
    /** The video being recorded while the thermal camera films, or null. */
    private SimulatedVideoRecording mRecording;
    private File mRecordingFile;

    /** While linked, the drone reports its Wi-Fi signal every second; it wavers by a few dBm. */
    private final Runnable mSignalReport = new Runnable() {
        @Override
        public void run() {
            setState(ARDeviceController.STATE_RSSI, mBaseRssi + mRandom.nextInt(5) - 2);
            mHandler.postDelayed(this, SIGNAL_REPORT_MS);
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTicking = false;
            tick();
        }
    };

    /**
     * @param password the Wi-Fi key, or null for an open network
     * @param flir whether a thermal camera accessory is on board
     */
    public SimulatedDrone(String name, ARDISCOVERY_PRODUCT_ENUM product, String serial, String password,
                          int rssi, boolean flir, File storageDir) {
        super(name, product);
        mPassword = password;
        mStorageDir = storageDir;
        setState(ARDeviceController.STATE_BATTERY, 100);
        setState(ARDeviceController.STATE_SOFTWARE_VERSION, "4.4.2");
        setState(ARDeviceController.STATE_HARDWARE_VERSION, "HW_05");
        setState(ARDeviceController.STATE_SERIAL, serial);
        setState(ARDeviceController.STATE_CPU_ID, Integer.toHexString(serial.hashCode()) + "c0de");
        setState(ARDeviceController.STATE_CALIBRATED, true);
        mBaseRssi = rssi;
        setState(ARDeviceController.STATE_RSSI, rssi);
        setState(ARDeviceController.STATE_GPS_FIXED, true);
        setState(ARDeviceController.STATE_GPS_SATELLITES, 11);
        setState(ARDeviceController.STATE_POSITION, new double[]{mHome[0], mHome[1], 0});
        setState(ARDeviceController.STATE_HOME_LOCATED, true);
        setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_LANDED);
        setState(ARDeviceController.STATE_ALERTS, new int[0]);
        setState(ARDeviceController.STATE_SPEED, 0f);
        setState(ARDeviceController.STATE_RETURNING_HOME, false);
        setState(ARDeviceController.STATE_CAMERA_ORIENTATION, new float[]{0f, 0f});
        setState(ARDeviceController.STATE_MAX_TILT, new float[]{15f, 5f, 35f});
        setState(ARDeviceController.STATE_MAX_VERTICAL_SPEED, new float[]{1f, 0.5f, 6f});
        setState(ARDeviceController.STATE_MAX_ROTATION_SPEED, new float[]{100f, 10f, 200f});
        setState(ARDeviceController.STATE_VIDEO_RESOLUTION, 0);
        setState(ARDeviceController.STATE_PILOTING_MODE, 0);
        setState(ARDeviceController.STATE_BEHAVIOR_MODE, 0);
        setState(ARDeviceController.STATE_ANIMATIONS, 0);
        setState(ARDeviceController.STATE_MOVE_TO, 0);
        setState(ARDeviceController.STATE_PILOTED_POI, 0);
        setState(ARDeviceController.STATE_FOLLOW_ME_REQUIREMENTS, new int[]{6});
        setState(ARDeviceController.STATE_FOLLOW_ME_IMPROVEMENTS, new int[]{6});
        setState(ARDeviceController.STATE_MASS_STORAGE_PATH, "internal_000");
        setState(ARDeviceController.STATE_MASS_STORAGE_SIZE, 32000);
        setState(ARDeviceController.STATE_MASS_STORAGE_USED, 0);
        setState(ARDeviceController.STATE_PHOTO_COUNT, 0);
        setState(ARDeviceController.STATE_VIDEO_COUNT, 0);
        setState(ARDeviceController.STATE_RUN_ID, newRunId());
        setState(ARDeviceController.STATE_VIDEO_RECORDING, 0);
        setState(ARDeviceController.STATE_PICTURE_STATE, 0);
        List<ARDeviceController.Accessory> accessories = new ArrayList<>();
        Map<Byte, Boolean> thermalCameras = new LinkedHashMap<>();
        if (flir) {
            accessories.add(new ARDeviceController.Accessory((byte) 1, 1, "FLIR-" + serial, "1.2.0"));
            thermalCameras.put((byte) 1, false);
        }
        setState(ARDeviceController.STATE_ACCESSORIES, accessories);
        setState(ARDeviceController.STATE_THERMAL_CAMERAS, thermalCameras);
        setState(ARDeviceController.STATE_THERMAL_ALIGNMENT, new float[]{0.5f, -0.25f, 0f});
        setState(ARDeviceController.STATE_AUTO_RECORD, false);
        setState(ARDeviceController.STATE_TIME_LAPSE, false);
        setState(ARDeviceController.STATE_TIME_LAPSE_INTERVAL, new float[]{8f, 1f, 300f});
        setState(ARDeviceController.STATE_PICTURE_FORMAT, 1);
        setState(ARDeviceController.STATE_VIDEO_STREAM_MODE, 0);
        setState(ARDeviceController.STATE_MAX_ALTITUDE, new float[]{150f, 0.5f, 150f});
        setState(ARDeviceController.STATE_MAX_DISTANCE, new float[]{2000f, 10f, 2000f});
        setState(ARDeviceController.STATE_FLIP, 4);
        setState(ARDeviceController.STATE_MOTION_DETECTION, false);
        setState(ARDeviceController.STATE_MOTION, 0);
        setState(ARDeviceController.STATE_WIFI_COUNTRY, "FR");
        setState(ARDeviceController.STATE_WIFI_AUTO_COUNTRY, false);
        setState(ARDeviceController.STATE_FOLLOW_ME_FRAMING, new int[]{50, 50});
        if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {
            // The fixed wing carries a receiver for a hobby remote, none linked.
            setState(ARDeviceController.STATE_RC_RECEIVER, 1);
        }
    }

    public boolean isSecured() {
        return mPassword != null;
    }

    /** @return whether the key opens this drone's network; any key opens an open network */
    public boolean acceptsKey(String key) {
        return mPassword == null || mPassword.equals(key);
    }

    public int getRssi() {
        return mBaseRssi;
    }

    public File getStorageDir() {
        return mStorageDir;
    }

    /** Called by the air when a remote controller or the phone joins or leaves this drone's network. */
    void setLinked(boolean linked) {
        mLinked = linked;
        mHandler.removeCallbacks(mSignalReport);
        if (linked) {
            mHandler.postDelayed(mSignalReport, SIGNAL_REPORT_MS);
        } else {
            dropLinks();
        }
    }

    @Override
    protected boolean isReachable() {
        return mLinked;
    }

    /** The drone streams its video while a device controller is linked to it. */
    @Override
    public boolean attach(ARDeviceController controller) {
        boolean attached = super.attach(controller);
        if (attached) {
            mVideoStream.start();
        }
        return attached;
    }

    @Override
    public void detach(ARDeviceController controller) {
        super.detach(controller);
        if (!hasControllers()) {
            mVideoStream.stop();
        }
    }

    /** @return whether the video stream comes from a thermal camera */
    boolean isThermalCameraActive() {
        return getThermalCameras().containsValue(Boolean.TRUE);
    }

    /** @return the thermal camera's alignment on the front camera: pitch, yaw, roll in degrees */
    float[] getThermalAlignment() {
        return (float[]) getState(ARDeviceController.STATE_THERMAL_ALIGNMENT);
    }

    @Override
    public void onCommand(String command, Object[] args) {
        switch (command) {
            case ARDeviceController.COMMAND_SET_NAME:
                setState(ARDeviceController.STATE_NAME, args[0]);
                break;
            case ARDeviceController.COMMAND_TAKE_OFF:
                if (getFlyingState() == FLYING_STATE_LANDING) {
                    // Taking off while landing cancels the landing.
                    setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_HOVERING);
                } else if (getFlyingState() == FLYING_STATE_LANDED
                        && Boolean.TRUE.equals(getState(ARDeviceController.STATE_MOTION_DETECTION))) {
                    // With hand launch on, the drone waits to be thrown.
                    setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_USER_TAKE_OFF);
                } else if (getFlyingState() == FLYING_STATE_LANDED) {
                    mFlightLog = new FlightLog(getService().getProductID(), (String) getState(ARDeviceController.STATE_SERIAL));
                    setState(ARDeviceController.STATE_RUN_ID, newRunId());
                    setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_TAKING_OFF);
                    if (Boolean.TRUE.equals(getState(ARDeviceController.STATE_AUTO_RECORD))) {
                        recordVideo(true);
                    }
                    scheduleTick();
                }
                break;
            case ARDeviceController.COMMAND_LAND:
                int flyingState = getFlyingState();
                if (flyingState == FLYING_STATE_TAKING_OFF || flyingState == FLYING_STATE_HOVERING
                        || flyingState == FLYING_STATE_FLYING) {
                    setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_LANDING);
                    scheduleTick();
                }
                break;
            case ARDeviceController.COMMAND_PILOTING:
                boolean active = ((Integer) args[0]) != 0;
                mRoll = active ? (Integer) args[1] : 0;
                mPitch = active ? (Integer) args[2] : 0;
                mGaz = (Integer) args[4];
                break;
            case ARDeviceController.COMMAND_TAKE_PICTURE:
                takePicture();
                break;
            case ARDeviceController.COMMAND_RECORD_VIDEO:
                recordVideo((Boolean) args[0]);
                break;
            case ARDeviceController.COMMAND_ENABLE_THERMAL:
                enableThermal((Byte) args[0], (Boolean) args[1]);
                break;
            case ARDeviceController.COMMAND_SET_SETTING:
                setSetting((String) args[0], args[1]);
                break;
            case ARDeviceController.COMMAND_CANCEL_HAND_LAUNCH:
                if (getFlyingState() == FLYING_STATE_USER_TAKE_OFF) {
                    setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_LANDED);
                }
                break;
            case ARDeviceController.COMMAND_SET_FOLLOW_ME:
                // Following needs the drone in the air with a GPS fix; stopping always works.
                boolean canFollow = Boolean.TRUE.equals(getState(ARDeviceController.STATE_GPS_FIXED))
                        && (getFlyingState() == FLYING_STATE_HOVERING || getFlyingState() == FLYING_STATE_FLYING);
                if ((Integer) args[0] == 0 || canFollow) {
                    setState(ARDeviceController.STATE_PILOTING_MODE, args[0]);
                    setState(ARDeviceController.STATE_BEHAVIOR_MODE, args[1]);
                }
                break;
            case ARDeviceController.COMMAND_STOP_ANIMATIONS:
                setState(ARDeviceController.STATE_FLIP, 4);
                break;
            case ARDeviceController.COMMAND_CANCEL_MOVE_TO:
                setState(ARDeviceController.STATE_MOVE_TO, 0);
                break;
            case ARDeviceController.COMMAND_STOP_PILOTED_POI:
                setState(ARDeviceController.STATE_PILOTED_POI, 0);
                break;
            case ARDeviceController.COMMAND_FLIP:
                if (getFlyingState() == FLYING_STATE_HOVERING || getFlyingState() == FLYING_STATE_FLYING) {
                    setState(ARDeviceController.STATE_FLIP, args[0]);
                }
                break;
            default:
                break;
        }
    }

    private void setSetting(String key, Object value) {
        Object current = getState(key);
        if (current instanceof float[] && value instanceof Number) {
            // Bounded values keep their bounds; the value is clamped into them.
            float[] bounded = ((float[]) current).clone();
            bounded[0] = Math.max(bounded[1], Math.min(bounded[2], ((Number) value).floatValue()));
            setState(key, bounded);
        } else if (current != null && value != null && current.getClass() == value.getClass()) {
            setState(key, value);
        }
    }

    private void enableThermal(final byte id, final boolean enable) {
        Map<Byte, Boolean> cameras = getThermalCameras();
        if (cameras.containsKey(id)) {
            // The switch of the stream takes a moment, as the camera powers up or down.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Map<Byte, Boolean> newCameras = getThermalCameras();
                    newCameras.put(id, enable);
                    setState(ARDeviceController.STATE_THERMAL_CAMERAS, newCameras);
                }
            }, 500);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<Byte, Boolean> getThermalCameras() {
        return new LinkedHashMap<>((Map<Byte, Boolean>) getState(ARDeviceController.STATE_THERMAL_CAMERAS));
    }

    private void takePicture() {
        if ((Integer) getState(ARDeviceController.STATE_PICTURE_STATE) != 0) {
            return;
        }
        setState(ARDeviceController.STATE_PICTURE_STATE, 1);
        File photo = writeMedia("jpg");
        if (photo != null) {
            setState(ARDeviceController.STATE_PHOTO_COUNT, (Integer) getState(ARDeviceController.STATE_PHOTO_COUNT) + 1);
            addMediaTaken(photo);
        }
        // The camera is ready for the next photo a moment later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(ARDeviceController.STATE_PICTURE_STATE, 0);
            }
        }, 500);
    }

    private void recordVideo(boolean start) {
        int recording = (Integer) getState(ARDeviceController.STATE_VIDEO_RECORDING);
        if (start && recording == 0) {
            setState(ARDeviceController.STATE_VIDEO_RECORDING, 1);
            if (isThermalCameraActive()) {
                startThermalRecording();
            }
        } else if (!start && recording == 1) {
            setState(ARDeviceController.STATE_VIDEO_RECORDING, 0);
            File video = mRecording != null ? finishThermalRecording() : writeMedia("mp4");
            if (video != null) {
                setState(ARDeviceController.STATE_VIDEO_COUNT, (Integer) getState(ARDeviceController.STATE_VIDEO_COUNT) + 1);
                addMediaTaken(video);
            }
        }
    }

    /** A video started while the thermal camera films holds the frames of the stream and their thermal data. */
    private void startThermalRecording() {
        Date now = new Date();
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.US).format(now);
        String pvat = "{\"product_id\":\"" + String.format("%04x", getService().getProductID())
                + "\",\"media_date\":\"" + date + "\",\"run_date\":\"" + date
                + "\",\"uuid\":\"" + String.format("%032X", now.getTime()) + "\"}";
        mRecordingFile = new File(new File(mStorageDir, "DCIM"), getName().replace(' ', '_') + "_"
                + new SimpleDateFormat("yyyy-MM-dd'T'HHmmssSSS", Locale.US).format(now) + ".mp4");
        mRecording = new SimulatedVideoRecording(mRecordingFile, pvat, getThermalAlignment());
    }

    private File finishThermalRecording() {
        SimulatedVideoRecording recording = mRecording;
        mRecording = null;
        File dir = mRecordingFile.getParentFile();
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            recording.finish();
        } catch (IOException e) {
            return null;
        }
        return mRecordingFile;
    }

    @Override
    protected void sendVideoFrame(byte[] i420, int width, int height, long timestampUs, byte[] userData) {
        super.sendVideoFrame(i420, width, height, timestampUs, userData);
        if (mRecording != null) {
            mRecording.addFrame(i420, width, height, timestampUs, userData);
        }
    }

    private void addMediaTaken(File media) {
        if (mFlightLog != null) {
            if (media.getName().endsWith(".jpg")) {
                mFlightLog.addCapture();
            } else {
                mFlightLog.addVideo();
            }
        }
        setState(ARDeviceController.STATE_MASS_STORAGE_USED,
                (Integer) getState(ARDeviceController.STATE_MASS_STORAGE_USED) + MEDIA_SIZE_MB);
        fireEvent(ARDeviceController.STATE_MEDIA_TAKEN, media.getAbsolutePath());
    }

    /**
     * Writes a media file named after the drone and the time. A photo is the scene with its thermal
     * data (SimulatedThermalPhoto); a
     * video file holds no frames.
     */
    private File writeMedia(String extension) {
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssSSS", Locale.US).format(new Date());
        File dir = new File(mStorageDir, "DCIM");
        File file = new File(dir, getName().replace(' ', '_') + "_" + date + "." + extension);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if ("jpg".equals(extension)) {
                SimulatedThermalPhoto.write(out, System.currentTimeMillis(), getThermalAlignment());
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    private int getFlyingState() {
        return (Integer) getState(ARDeviceController.STATE_FLYING_STATE);
    }

    private void scheduleTick() {
        if (!mTicking) {
            mTicking = true;
            mHandler.postDelayed(mTick, TICK_MS);
        }
    }

    /** One second of flight: take-off and landing end, the drone moves and the battery drains. */
    private void tick() {
        int flyingState = getFlyingState();
        double[] position = ((double[]) getState(ARDeviceController.STATE_POSITION)).clone();
        updateFollowMeRequests(position[2]);
        switch (flyingState) {
            case FLYING_STATE_TAKING_OFF:
                position[2] = 1.0;
                setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_HOVERING);
                setState(ARDeviceController.STATE_ANIMATIONS, 1);
                break;
            case FLYING_STATE_LANDING:
                position[2] = 0;
                setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_LANDED);
                setState(ARDeviceController.STATE_ANIMATIONS, 0);
                setState(ARDeviceController.STATE_SPEED, 0f);
                setState(ARDeviceController.STATE_PILOTING_MODE, 0);
                break;
            case FLYING_STATE_HOVERING:
            case FLYING_STATE_FLYING:
                boolean moving = mRoll != 0 || mPitch != 0 || mGaz != 0;
                // Full stick moves the drone by 10 m a second, and 1 m a second up or down.
                position[0] += mPitch / 10.0 / 111320.0;
                position[1] += mRoll / 10.0 / 73000.0;
                float maxAltitude = ((float[]) getState(ARDeviceController.STATE_MAX_ALTITUDE))[0];
                position[2] = Math.max(0.5, Math.min(maxAltitude, position[2] + mGaz / 100.0));
                setState(ARDeviceController.STATE_FLYING_STATE, moving ? FLYING_STATE_FLYING : FLYING_STATE_HOVERING);
                setState(ARDeviceController.STATE_SPEED, (float) Math.hypot(mRoll, mPitch) / 10f);
                if (Boolean.TRUE.equals(getState(ARDeviceController.STATE_RETURNING_HOME))) {
                    // Back over the take-off point, the drone lands.
                    position[0] = mHome[0];
                    position[1] = mHome[1];
                    setState(ARDeviceController.STATE_RETURNING_HOME, false);
                    setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_LANDING);
                }
                break;
            default:
                break;
        }
        setState(ARDeviceController.STATE_POSITION, position);
        flyingState = getFlyingState();
        if (mFlightLog != null) {
            mFlightLog.sample(position[0], position[1], position[2], (Integer) getState(ARDeviceController.STATE_BATTERY),
                    flyingState, Boolean.TRUE.equals(getState(ARDeviceController.STATE_GPS_FIXED)));
            if (flyingState == FLYING_STATE_LANDED) {
                try {
                    mFlightLog.write(new File(mStorageDir, "academy"));
                } catch (IOException e) {
                    // the flight is not logged
                }
                mFlightLog = null;
            }
        }
        if (flyingState != FLYING_STATE_LANDED) {
            // The battery loses one percent every six seconds in the air.
            int battery = (Integer) getState(ARDeviceController.STATE_BATTERY);
            if (++mFlightSeconds % 6 == 0) {
                battery = Math.max(0, battery - 1);
                setState(ARDeviceController.STATE_BATTERY, battery);
                setState(ARDeviceController.STATE_ALERTS, battery > 20 ? new int[0] : new int[]{4, battery > 10 ? 2 : 3});
            }
            if (battery == 0 && flyingState != FLYING_STATE_LANDING) {
                setState(ARDeviceController.STATE_FLYING_STATE, FLYING_STATE_LANDING);
            }
            scheduleTick();
        } else if ((Integer) getState(ARDeviceController.STATE_VIDEO_RECORDING) == 1
                && Boolean.TRUE.equals(getState(ARDeviceController.STATE_AUTO_RECORD))) {
            recordVideo(false);
        }
    }

    /**
     * What following lacks: a GPS fix (type 2) and, on the ground, altitude (type 6); below 5 m,
     * more altitude would follow better.
     */
    private void updateFollowMeRequests(double altitude) {
        boolean gpsFixed = Boolean.TRUE.equals(getState(ARDeviceController.STATE_GPS_FIXED));
        List<Integer> requirements = new ArrayList<>();
        if (!gpsFixed) {
            requirements.add(2);
        }
        if (altitude < 1) {
            requirements.add(6);
        }
        int[] types = new int[requirements.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = requirements.get(i);
        }
        setState(ARDeviceController.STATE_FOLLOW_ME_REQUIREMENTS, types);
        setState(ARDeviceController.STATE_FOLLOW_ME_IMPROVEMENTS, altitude < 5 ? new int[]{6} : new int[0]);
    }

    private static String newRunId() {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date());
    }
}
