package com.renrinix.freeflight.util;

/**
 * A value with the minimum and maximum it may take.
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

    /**
     * @return the value brought within the bounds
     */
    public double clamp(double value) {
        return Math.max(mMin, Math.min(mMax, value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DoubleBoundedState)) return false;
        final DoubleBoundedState that = (DoubleBoundedState) o;
        return Double.compare(that.mCurrentValue, mCurrentValue) == 0
                && Double.compare(that.mMin, mMin) == 0
                && Double.compare(that.mMax, mMax) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(mCurrentValue);
        h = 31 * h + Double.doubleToLongBits(mMin);
        h = 31 * h + Double.doubleToLongBits(mMax);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return mCurrentValue + " [" + mMin + ", " + mMax + "]";
    }
}
