/*
 * Holds one thermal frame: an int array of temperature samples, its width and height, and its
 * minimum and maximum temperatures. The array is stored and returned by reference, not copied, so
 * changes made through it are seen by every holder.
 */
package com.renrinix.freeflight.thermal;

import android.support.annotation.NonNull;

public class ThermalFrame {
    @NonNull private final int[] mThermalData;
    private final int mWidth;
    private final int mHeight;
    private final int mTempMin;
    private final int mTempMax;

    private static final String TAG = ThermalFrame.class.getSimpleName();

    public ThermalFrame(@NonNull final int[] thermalData, final int width, final int height, final int tempMin, final int tempMax) {
        mThermalData = thermalData;
        mWidth = width;
        mHeight = height;
        mTempMin = tempMin;
        mTempMax = tempMax;
    }

    public int[] thermalData() {
        return mThermalData;
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }

    public int tempMin() {
        return mTempMin;
    }

    public int tempMax() {
        return mTempMax;
    }
}
