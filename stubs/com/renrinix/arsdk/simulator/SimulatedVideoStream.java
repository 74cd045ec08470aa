package com.renrinix.arsdk.simulator;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.renrinix.arsdk.metadatathermal.MetadataThermal;
import com.renrinix.arsdk.metadatathermal.MetadataThermalFormat;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a simulated drone's live video stream: a few times a second it films a synthetic
 * scene (a cool sky over warmer ground, with a warm figure walking to and fro) as an I420 picture.
 * While the thermal camera is on, each frame also carries the thermal metadata the drone's FLIR
 * module adds: the scene's temperatures as sensor counts, given as an 8-bit grayscale JPEG between
 * a min and a max (in counts / 4), with the sensor's calibration so that the app can turn counts
 * back into temperatures. The thermal camera calibrates (its shutter closes) for a moment when it
 * starts and then every half minute.
 */
final class SimulatedVideoStream {

    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    static final int THERMAL_WIDTH = 160;
    static final int THERMAL_HEIGHT = 120;
    static final int FRAME_MS = 200;
    static final int SHUTTER_MS = 1000;
    static final int SHUTTER_PERIOD_MS = 30000;

    // Calibration of the simulated sensor: a body at T kelvin gives R / (exp(B / T) - F) + O counts.
    static final double CALIB_R = 4000000;
    static final double CALIB_B = 1428;
    static final double CALIB_F = 1;
    static final double CALIB_O = -342;
    static final double CALIB_TAU_WIN = 1;
    static final double CALIB_T_WIN = 22;
    static final double CALIB_T_BG = 22;
    static final double CALIB_EMISSIVITY = 0.95;

    // The scene, in degrees Celsius.
    static final double SKY_CELSIUS = 16;
    static final double GROUND_CELSIUS = 22;
    static final double FIGURE_CELSIUS = 36.5;

    private static final int FRAME_STATE_VALID = 0;
    private static final int FRAME_STATE_SHUTTER_IN_PROGRESS = 2;

    private final SimulatedDrone mDrone;
    private long mStartMs;
    private long mThermalStartMs = -1;
    private boolean mRunning;

    private final Runnable mFrameRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                sendFrame();
                mDrone.mHandler.postDelayed(this, FRAME_MS);
            }
        }
    };

    SimulatedVideoStream(SimulatedDrone drone) {
        mDrone = drone;
    }

    void start() {
        if (!mRunning) {
            mRunning = true;
            mStartMs = SystemClock.uptimeMillis();
            mThermalStartMs = -1;
            mDrone.mHandler.post(mFrameRunnable);
        }
    }

    void stop() {
        mRunning = false;
        mDrone.mHandler.removeCallbacks(mFrameRunnable);
    }

    private void sendFrame() {
        final long now = SystemClock.uptimeMillis();
        final boolean thermal = mDrone.isThermalCameraActive();
        byte[] userData = null;
        if (thermal) {
            if (mThermalStartMs < 0) {
                // A new stream session begins with the thermal camera; its metadata gives the
                // alignment of the two cameras.
                mThermalStartMs = now;
                mDrone.sendSessionMetadata(sessionMetadata(mDrone.getThermalAlignment()));
            }
            final long sinceStart = now - mThermalStartMs;
            final boolean shutter = sinceStart % SHUTTER_PERIOD_MS < SHUTTER_MS;
            userData = MetadataThermalFormat.write(thermalMetadata(now - mStartMs,
                    shutter ? FRAME_STATE_SHUTTER_IN_PROGRESS : FRAME_STATE_VALID));
        } else {
            mThermalStartMs = -1;
        }
        mDrone.sendVideoFrame(visiblePicture(now - mStartMs), WIDTH, HEIGHT, (now - mStartMs) * 1000, userData);
    }

    static Map<String, String> sessionMetadata(float[] pitchYawRoll) {
        final Map<String, String> metadata = new HashMap<>();
        metadata.put("thermal_alignment", pitchYawRoll[1] + "," + pitchYawRoll[0] + "," + pitchYawRoll[2]);
        metadata.put("thermal_scale_factor", "1.0");
        return metadata;
    }

    /** @return the horizontal position of the figure's centre, 0 to 1, at this time */
    static double figureX(long timeMs) {
        return 0.5 + 0.2 * Math.sin(2 * Math.PI * timeMs / 20000.0);
    }

    /** @return the temperature in Celsius at this point of the scene (x and y from 0 to 1) */
    static double sceneCelsius(double x, double y, long timeMs) {
        final double dx = (x - figureX(timeMs)) / 0.08;
        final double dy = (y - 0.55) / 0.25;
        final double d = dx * dx + dy * dy;
        if (d <= 1) {
            // Warmest at the centre, a little cooler at the edge.
            return FIGURE_CELSIUS - 3 * d;
        }
        return y < 0.5 ? SKY_CELSIUS + 2 * y : GROUND_CELSIUS - 4 * (1 - y);
    }

    /** @return the counts the sensor gives for a body at this temperature, seen through the window */
    static double counts(double celsius) {
        final double own = radiance(celsius);
        final double background = radiance(CALIB_T_BG);
        final double window = radiance(CALIB_T_WIN);
        return CALIB_TAU_WIN * (CALIB_EMISSIVITY * own + (1 - CALIB_EMISSIVITY) * background)
                + (1 - CALIB_TAU_WIN) * window;
    }

    private static double radiance(double celsius) {
        return CALIB_R / (Math.exp(CALIB_B / (celsius + 273.15)) - CALIB_F) + CALIB_O;
    }

    static MetadataThermal thermalMetadata(long timeMs, int frameState) {
        final int[] index = new int[THERMAL_WIDTH * THERMAL_HEIGHT];
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int row = 0; row < THERMAL_HEIGHT; row++) {
            for (int col = 0; col < THERMAL_WIDTH; col++) {
                final double celsius = sceneCelsius((col + 0.5) / THERMAL_WIDTH, (row + 0.5) / THERMAL_HEIGHT, timeMs);
                // One step of the range stands for 4 counts.
                final int value = (int) Math.round(counts(celsius) / 4);
                index[row * THERMAL_WIDTH + col] = value;
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        final int[] gray = new int[index.length];
        for (int i = 0; i < index.length; i++) {
            final int level = (int) Math.round(255.0 * (index[i] - min) / Math.max(1, max - min));
            gray[i] = 0xff000000 | (level << 16) | (level << 8) | level;
        }
        final Bitmap bitmap = Bitmap.createBitmap(gray, THERMAL_WIDTH, THERMAL_HEIGHT, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        bitmap.recycle();
        return new MetadataThermal(1, 1, CALIB_R, CALIB_B, CALIB_F, CALIB_O, CALIB_TAU_WIN, CALIB_T_WIN,
                CALIB_T_BG, CALIB_EMISSIVITY, min, max, new float[]{1f, 0f, 0f, 0f}, new float[]{0f, 0f, 0f},
                new long[]{timeMs * 1000}, jpeg.toByteArray(), frameState);
    }

    /** @return the visible picture of the scene, I420: Y, then U and V at half size */
    static byte[] visiblePicture(long timeMs) {
        final byte[] picture = new byte[WIDTH * HEIGHT * 3 / 2];
        final int uOffset = WIDTH * HEIGHT;
        final int vOffset = uOffset + WIDTH * HEIGHT / 4;
        for (int row = 0; row < HEIGHT; row++) {
            final double y = (row + 0.5) / HEIGHT;
            for (int col = 0; col < WIDTH; col++) {
                final double x = (col + 0.5) / WIDTH;
                final double celsius = sceneCelsius(x, y, timeMs);
                final int luma;
                final int u;
                final int v;
                if (celsius >= FIGURE_CELSIUS - 3) {
                    // The figure: a red coat.
                    luma = 90;
                    u = 100;
                    v = 200;
                } else if (y < 0.5) {
                    // The sky: blue, lighter towards the horizon.
                    luma = (int) (150 + 60 * y);
                    u = 160;
                    v = 110;
                } else {
                    // The ground: green grass with stripes.
                    luma = (int) (100 + 20 * y) + (((col / 32) & 1) == 0 ? 10 : 0);
                    u = 100;
                    v = 110;
                }
                picture[row * WIDTH + col] = (byte) luma;
                if ((row & 1) == 0 && (col & 1) == 0) {
                    final int chroma = (row / 2) * (WIDTH / 2) + col / 2;
                    picture[uOffset + chroma] = (byte) u;
                    picture[vOffset + chroma] = (byte) v;
                }
            }
        }
        return picture;
    }
}
