/*
 * Converts thermal camera frames into per-pixel temperature frames by way of a lookup table.
 * updateCalib builds the table from eight calibration values, and each entry holds 64 times a
 * Kelvin temperature. decodeAndTransform decodes a JPEG, rejects frames whose bottom band is
 * black, and hands the gray values to scaleAndTransform. scaleAndTransform stretches the gray
 * values onto a raw count range before looking them up. transformTemp instead looks up raw counts
 * directly. Both of those methods read mCalibTable without a null check, so updateCalib must run
 * before either of them.
 */
package com.renrinix.freeflight.thermal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ThermalJpegDecoder
{

    private static final String TAG = "ThermalJpegDecoder";

    /**
     * Entry i stands for raw count i << 2, so the 16384 entries cover counts 0 to 65532 in steps
     * of 4.
     */
    private static final int CALIB_TABLE_SIZE = 16 * 1024;

    public ThermalJpegDecoder()
    {
    }

    /**
     * Together with the null table, these -1 values make the first updateCalib call build the
     * table.
     */
    private double mCalibR = -1;
    private double mCalibB = -1;
    private double mCalibF = -1;
    private double mCalibO = -1;
    private double mCalibTWin;
    private double mCalibTauWin;
    private double mCalibTBg;
    private double mCalibEmissivity;
    private int[] mCalibTable = null;

    /**
     * Returns null when there is no calibration table, no data, a bitmap that will not decode, or
     * a black bottom band; otherwise returns a frame whose pixels are table values.
     */
    public ThermalFrame decodeAndTransform(int rawMin, int rawMax, byte[] frame)
    {
        if(mCalibTable == null)
        {
            Log.e(TAG, "no calib table");
            return null;
        }
        else
        {
            if(frame == null || frame.length == 0)
            {
                Log.e(TAG, "no jpeg data (" + ((frame == null)? "null" : "empty") + ")");
                return null;
            }
            else
            {
                Bitmap bmp = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                if(bmp == null)
                {
                    Log.e(TAG, "could not decode jpeg data");
                    return null;
                }
                else
                {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    int[] grayData = new int[bmp.getWidth() * bmp.getHeight()];
                    // Pixels come back as ARGB ints, and later steps use only the low byte as the
                    // gray level.
                    bmp.getPixels(grayData, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

                    // A fully black bottom band means the jpeg was truncated
                    boolean isBlank = true;
                    // Checks the last 8 rows, w * 8 pixels. Alpha is masked off, so opaque black
                    // still counts as blank.
                    for(int i = w * (h - 8); i < w * h; i++)
                    {
                        if((grayData[i] & 0x00FFFFFF) != 0)
                        {
                            isBlank = false;
                            break;
                        }
                    }
                    if(isBlank)
                    {
                        Log.e(TAG, "Incomplete jpeg data, abandon frame");
                        return null;
                    }

                    return scaleAndTransform(grayData, w, h, rawMin, rawMax);
                }
            }
        }
    }

    /**
     * Overwrites grayData in place with table values and tracks their minimum and maximum for the
     * frame.
     */
    public ThermalFrame scaleAndTransform(int[] grayData, int w, int h, int rawMin, int rawMax)
    {
        int min = 0x00FFFFFF;
        int max = 0;
        for(int i = 0; i < w * h; i++)
        {
            int v = grayData[i] & 0x000000FF;
            // Maps v linearly onto raw counts from rawMin to rawMax. Example: rawMin 1000, rawMax
            // 3000, v 128 gives 2000*128/255 = 1003, plus 1000, so index 2003.
            int rawVal = ((rawMax - rawMin) * (v)) / 255 + rawMin;
            // A negative index maps to 0, and an index past the table's end takes the last entry.
            if(rawVal < 0)
                grayData[i] = 0;
            else if (rawVal >= mCalibTable.length)
                grayData[i] = mCalibTable[mCalibTable.length - 1];
            else
                grayData[i] = mCalibTable[rawVal];

            if(grayData[i] > max)
                max = grayData[i];
            if(grayData[i] < min)
                min = grayData[i];
        }

        return new ThermalFrame(grayData, w, h, min, max);
    }

    /**
     * rawData is overwritten in place. Shifting right by 2 undoes the table's step of 4: raw 8003
     * gives index 2000, the entry for count 8000. Raw values must stay below 65536 to stay inside
     * the table.
     */
    public ThermalFrame transformTemp(int[] rawData, int w, int h)
    {
        int max = 0;
        int min = 0xFFFF;
        for(int i = 0; i < w * h; i++)
        {
            rawData[i] = mCalibTable[rawData[i] >> 2];
            if(rawData[i] > max)
                max = rawData[i];
            if(rawData[i] < min)
                min = rawData[i];
        }

        return new ThermalFrame(rawData, w, h, min, max);
    }

    /**
     * Rebuilds the table only when there is none or when some value differs from the stored one,
     * compared exactly as doubles.
     */
    public void updateCalib(double R, double B, double F, double O, double tauWin, double tWin, double tBg, double emissivity)
    {
        if(mCalibTable == null || R != mCalibR || B != mCalibB || F != mCalibF || O != mCalibO
                || tauWin != mCalibTauWin || tWin != mCalibTWin || tBg != mCalibTBg || emissivity != mCalibEmissivity)
        {
            Log.d(TAG, String.format("update calib table: R=%f, B=%f, F=%f, O=%f, tauWin=%f, tWin=%f, tBg=%f, emissivity=%f",
                    R, B, F, O, tauWin, tWin, tBg, emissivity));
            mCalibR = R;
            mCalibB = B;
            mCalibF = F;
            mCalibO = O;
            mCalibTauWin = tauWin;
            mCalibTWin = tWin;
            mCalibTBg = tBg;
            mCalibEmissivity = emissivity;

            // Radiometric counts emitted by the window and the background
            double wWin = mCalibR / (Math.exp(mCalibB / (mCalibTWin + 273.15)) - mCalibF) + mCalibO;
            double wBg = mCalibR / (Math.exp(mCalibB / (mCalibTBg + 273.15)) - mCalibF) + mCalibO;

            mCalibTable = new int[CALIB_TABLE_SIZE];
            for(int i = 0; i < CALIB_TABLE_SIZE; i++)
            {
                int count = i << 2;
                // First removes the window's own emission and divides by its transmission tauWin,
                // then removes the reflected background and divides by emissivity. With tauWin and
                // emissivity both 1, countCorrected equals count.
                double countCorrected = ((count - (1.0 - mCalibTauWin) * wWin) / mCalibTauWin
                        - (1.0 - mCalibEmissivity) * wBg) / mCalibEmissivity;
                // When countCorrected equals O, the term R / (countCorrected - O) would divide by
                // zero.
                if(countCorrected == mCalibO)
                {
                    // Avoid a division by zero, reuse the previous entry
                    if(i == 0)
                        mCalibTable[0] = 0;
                    else
                        mCalibTable[i] = mCalibTable[i - 1];
                }
                else
                {
                    double tempKelvin = mCalibB / Math.log(mCalibR / (countCorrected - mCalibO) + mCalibF);
                    // Stores the temperature in 1/64 Kelvin, truncated: 300 K becomes 19200.
                    mCalibTable[i] = (int) (64.0 * tempKelvin);
                }
            }
        }
    }
}
