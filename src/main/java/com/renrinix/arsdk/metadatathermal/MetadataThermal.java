/*
 * Holds one frame's thermal metadata as a read-only record. The constructor takes raw values and
 * turns the integer gain-mode and frame-state codes into enums. It stores every other value
 * unchanged, and the getters hand the fields back. Calibration values, min and max are plain
 * numbers with no range or order checks. Array fields keep the references passed in, so the
 * getters return those same arrays.
 */
package com.renrinix.arsdk.metadatathermal;

import com.renrinix.controller.stream.UserMetadata;

public class MetadataThermal extends UserMetadata {
    private final int                   mVersion;
    /**
     * Never null, because the constructor maps every int code to one of the three gain constants.
     */
    private final ThermalGainMode       mGainMode;
    private final double                mCalibR;
    private final double                mCalibB;
    private final double                mCalibF;
    private final double                mCalibO;
    private final double                mCalibTauWin;
    private final double                mCalibTWin;
    private final double                mCalibTBg;
    private final double                mCalibEmissivity;
    private final int                   mMin;
    private final int                   mMax;
    /**
     * These four arrays are stored without copying, so changes made through the caller's reference
     * show here too; they are null if null was passed.
     */
    private final float[]               mAttitudeReferenceQuat;
    private final float[]               mCamAngles;
    private final long[]                mCamAnglesTimestamps;
    private final byte[]                mJpeg;
    /**
     * Never null, because any code outside 0 to 2 becomes UNEXPECTED_STATE.
     */
    private final ThermalFrameState     mFrameState;

    public MetadataThermal(int       version,
                         int       gainMode,
                         double    calibR,
                         double    calibB,
                         double    calibF,
                         double    calibO,
                         double    calibTauWin,
                         double    calibTWin,
                         double    calibTBg,
                         double    calibEmissivity,
                         int       min,
                         int       max,
                         float[]   attitudeReferenceQuat,
                         float[]   camAngles,
                         long[]    camAnglesTimestamps,
                         byte[]    jpeg,
                         int       frameState)
    {
        mVersion = version;
        // Only 0 and 1 have named gains; for example, gainMode 2 or -1 falls through to
        // THERMAL_FLIR_UNKNOWN_GAIN, so a bad code never throws.
        if (gainMode == 0) {
            mGainMode = ThermalGainMode.THERMAL_FLIR_LOW_GAIN;
        } else if (gainMode == 1) {
            mGainMode = ThermalGainMode.THERMAL_FLIR_HIGH_GAIN;
        } else {
            mGainMode = ThermalGainMode.THERMAL_FLIR_UNKNOWN_GAIN;
        }
        mCalibR = calibR;
        mCalibB = calibB;
        mCalibF = calibF;
        mCalibO = calibO;
        mCalibTauWin = calibTauWin;
        mCalibTWin = calibTWin;
        mCalibTBg = calibTBg;
        mCalibEmissivity = calibEmissivity;
        mMin = min;
        mMax = max;
        mAttitudeReferenceQuat = attitudeReferenceQuat;
        mCamAngles = camAngles;
        mCamAnglesTimestamps = camAnglesTimestamps;
        mJpeg = jpeg;
        // Codes 0, 1 and 2 map in declared order; anything else, such as 3, lands in default,
        // which keeps the final field assigned on every path.
        switch (frameState) {
            case 0:
                mFrameState = ThermalFrameState.VALID_THERMAL_FRAME;
                break;
            case 1:
                mFrameState = ThermalFrameState.SHUTTER_DESIRED;
                break;
            case 2:
                mFrameState = ThermalFrameState.SHUTTER_IN_PROGRESS;
                break;
            default:
                mFrameState = ThermalFrameState.UNEXPECTED_STATE;
                break;
        }
    }


    public int getVersion() {
        return mVersion;
    }

    public ThermalGainMode getGainMode() {
        return mGainMode;
    }

    public double getCalibR() {
        return mCalibR;
    }

    public double getCalibB() {
        return mCalibB;
    }

    public double getCalibF() {
        return mCalibF;
    }

    public double getCalibO() { return mCalibO; }

    public double getCalibTauWin() {
        return mCalibTauWin;
    }

    public double getCalibTWin() { return mCalibTWin; }

    public double getCalibTBg() { return mCalibTBg; }

    public double getCalibEmissivity() { return mCalibEmissivity; }

    public int getMin() { return mMin; }

    public int getMax() { return mMax; }

    /**
     * Returns the stored array itself rather than a copy, so writing into it alters this metadata
     * object.
     */
    public float[] getAttitudeReferenceQuat() { return mAttitudeReferenceQuat; }

    public float[] getCamAngles() { return mCamAngles; }

    public long[] getCamAnglesTimestamps() { return mCamAnglesTimestamps; }

    public byte[] getJpegData() { return mJpeg; }

    public ThermalFrameState getFrameState() { return mFrameState; }


    /**
     * The constructor picks these constants by explicit code, not by ordinal, so reordering them
     * does not change which code maps where.
     */
    public enum ThermalFrameState {
        VALID_THERMAL_FRAME,
        SHUTTER_DESIRED,
        SHUTTER_IN_PROGRESS,
        UNEXPECTED_STATE
    }

    /**
     * THERMAL_FLIR_UNKNOWN_GAIN stands for every code other than 0 and 1.
     */
    public enum ThermalGainMode {
        THERMAL_FLIR_LOW_GAIN,
        THERMAL_FLIR_HIGH_GAIN,
        THERMAL_FLIR_UNKNOWN_GAIN
    }
}
