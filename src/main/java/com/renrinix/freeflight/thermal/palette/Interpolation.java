package com.renrinix.freeflight.thermal.palette;

/**
 * Interpolation of values
 */
public abstract class Interpolation {
    /**
     * Abstract definition for color interpolation method
     * @param alpha a linear factor between both values. With alpha = 0, o1 is returned. With alpha = 1, o2 is returned.
     * @param o1 first value
     * @param o2 second value
     * @return the interpolated value
     */
    public abstract RgbColor interpolateRgb(double alpha, RgbColor o1, RgbColor o2);

    /**
     * Helper function allowing to interpolate a generic floating number
     *
     * @param alpha a linear factor between both values. With alpha = 0, o1 is returned. With alpha = 1, o2 is returned.
     * @param v1 first value
     * @param v2 second value
     * @return the interpolated value
     */
    protected static double interpolateParameter(double alpha, double v1, double v2) {
        // Alpha is not clamped, so values outside 0..1 extrapolate. For alpha 0.25 between 10 and
        // 30: (30 - 10) * 0.25 + 10 = 15.
        return (v2 - v1) * alpha + v1;
    }
}
