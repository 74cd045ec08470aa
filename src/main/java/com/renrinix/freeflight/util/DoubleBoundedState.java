package com.renrinix.freeflight.util;

/**
 * A value together with the bounds the drone accepts for it.
 */
public class DoubleBoundedState {

    private final double mCurrentValue;
    private final double mMin;
    private final double mMax;

    public DoubleBoundedState(double currentValue, double min, double max) {
        mCurrentValue = currentValue;
        mMin = min;
        mMax = max;
    }

    public double getCurrentValue() {
        return mCurrentValue;
    }

    public double getMin() {
        return mMin;
    }

    public double getMax() {
        return mMax;
    }
}
