/*
 * Turns a native frame's metadata into a MetadataThermal. extract passes the frame pointer and
 * size to native code. It then returns and clears whatever onMetadataAvailable stored in
 * mMetadata, or null if nothing was stored.
 */
package com.renrinix.arsdk.metadatathermal;

import android.support.annotation.Nullable;

import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.controller.stream.UserMetadataDeserializer;

public class MetadataThermalDeserializer implements UserMetadataDeserializer {

    static {
        // Runs once when the class loads, before any instance can call nativeDeserialize.
        nativeStaticInit();
    }

    public MetadataThermalDeserializer() {
    }

    private MetadataThermal mMetadata;

    @Nullable
    @Override
    public UserMetadata extract(long frameData, int dataSize) {
        nativeDeserialize(frameData, dataSize);
        UserMetadata metadata = mMetadata;
        // Clearing the field stops a later extract that stores nothing from returning this frame's
        // metadata again.
        mMetadata = null;
        return metadata;
    }


    private native static void nativeStaticInit();

    private native void nativeDeserialize(long nativeFrame, int frameSize);

    private void onMetadataAvailable(boolean success, int version, int gainMode, double r, double b, double f, double o, double tauWin, double tWin, double tBg, double emissivity, int min, int max, float[] attQuat0, float[] camAngles, long[] camAnglesTimestamps, byte[] jpeg, int frameState)
    {
        // A failed result builds nothing and leaves mMetadata as it was.
        if (success)
        {
            mMetadata = new MetadataThermal(version, gainMode, r, b, f, o, tauWin, tWin, tBg, emissivity, min, max, attQuat0, camAngles, camAnglesTimestamps, jpeg, frameState);
        }
    }
}
