/*
 * Holds the arguments of one onFrameDecoded call so FrameBufferer can queue the frame and later
 * replay it with the same values. Every field is set once in the constructor and only read back
 * through getters.
 */
package com.renrinix.freeflight.thermal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.controller.stream.UserMetadata;

public class Frame
{
    /**
     * The array is stored by reference, not copied, so any later change to it by the producer
     * shows through this frame.
     */
    private @NonNull ARCodecsComponent[]  mArComponents;
    private long    mTimestamp;
    private boolean mMetadataAvailable;
    private float   mqW;
    private float   mqX;
    private float   mqY;
    private float   mqZ;
    private int     mVideoWidth;
    private int     mVideoHeight;
    /**
     * May be null; getUserMetadata returns it as is.
     */
    private @Nullable UserMetadata mUserMetadata;

    public Frame(@NonNull ARCodecsComponent[] arComponents, long timestamp, boolean metadataAvailable, float qW, float qX, float qY, float qZ, int videoWidth, int videoHeight, @Nullable UserMetadata userMetadata)
    {
        mArComponents = arComponents;
        mTimestamp = timestamp;
        mMetadataAvailable = metadataAvailable;
        mqW = qW;
        mqX = qX;
        mqY = qY;
        mqZ = qZ;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mUserMetadata = userMetadata;
    }

    public ARCodecsComponent[] getArComponents() { return mArComponents; }
    public long getTimestamp() { return mTimestamp; }
    public boolean getMetadataAvailable() { return mMetadataAvailable; }
    public float getqW() { return mqW; }
    public float getqX() { return mqX; }
    public float getqY() { return mqY; }
    public float getqZ() { return mqZ; }
    public int getVideoWidth() { return mVideoWidth; }
    public int getVideoHeight() { return mVideoHeight; }
    public UserMetadata getUserMetadata() { return mUserMetadata; }
}
