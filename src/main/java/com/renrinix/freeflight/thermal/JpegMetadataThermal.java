/*
 * Thermal metadata for a JPEG image. It passes the given calibration and attitude values to
 * MetadataThermal, with fixed zeros and null for the remaining superclass arguments. It adds a raw
 * int array with its width and height, which the getters return as stored.
 */
package com.renrinix.freeflight.thermal;

import com.renrinix.arsdk.metadatathermal.MetadataThermal;

public class JpegMetadataThermal extends MetadataThermal
{
    /**
     * The array is kept by reference; getRawData returns that same array, so changes made by
     * callers show here.
     */
    private int[] mRaw;
    private int mWidth;
    private int mHeight;


    public JpegMetadataThermal(int version, int gainMode, double calibR, double calibB, double calibF,
                               double calibO, double calibTauWin, double calibTWin, double calibTBg,
                               double calibEmissivity, float[] attitudeReferenceQuat, float[] camAngles,
                               long[] camAnglesTimestamps, int[] raw, int width, int height)
    {
        super(version, gainMode, calibR, calibB, calibF, calibO, calibTauWin, calibTWin, calibTBg, calibEmissivity,
                0, 0, attitudeReferenceQuat, camAngles, camAnglesTimestamps, null, 0);
        mRaw = raw;
        mWidth = width;
        mHeight = height;
    }

    public int[] getRawData()
    {
        return mRaw;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

}
