/*
 * Holds one frame's stabilisation data: an attitude reference quaternion, the camera-angle
 * quaternions and their timestamps. The fields are final, but the arrays are stored and returned
 * by reference, so every holder of them sees the same contents.
 */
package com.renrinix.freeflight.thermal;

public class StabMetadata {
    private final float[] mAttitudeReferenceQuat;
    private final float[] mCamAnglesQuats;
    private final long[] mCamAnglesTimestamps;

    private static final String TAG = StabMetadata.class.getSimpleName();

    public StabMetadata(final float[] attitudeReferenceQuat, final float[] camAnglesQuats, final long[] camAnglesTimestamps) {
        mAttitudeReferenceQuat = attitudeReferenceQuat;
        mCamAnglesQuats = camAnglesQuats;
        mCamAnglesTimestamps = camAnglesTimestamps;
    }

    public float[] getAttitudeReferenceQuat() {
        return mAttitudeReferenceQuat;
    }

    public float[] getCamAnglesQuats() {
        return mCamAnglesQuats;
    }

    public long[] getCamAnglesTimestamps() {
        return mCamAnglesTimestamps;
    }
}
