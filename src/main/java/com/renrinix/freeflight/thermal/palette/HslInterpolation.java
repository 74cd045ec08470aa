package com.renrinix.freeflight.thermal.palette;

/**
 * Interpolates color points in the HSL space
 */
public class HslInterpolation extends Interpolation {
    /**
     * Color interpolation feature
     *
     * @param alpha a linear factor between both values. With alpha = 0, o1 is returned. With alpha = 1, o2 is returned..
     * @param o1 first value
     * @param o2 second value
     * @return the interpolated value
     */
    @Override
    public RgbColor interpolateRgb(double alpha, RgbColor o1, RgbColor o2) {
        HslColor hsl1 = new HslColor(o1);
        HslColor hsl2 = new HslColor(o2);

        // If the difference of angle is > 180 degrees, we must interpolate through the 360 degrees discontinuity

        if (hsl2.h - hsl1.h > 180) {
            // This takes the shorter way round the hue circle. For 350 and 10, the second becomes
            // 370, and halfway is 360 % 360 = 0.
            hsl1.h += 360;
        }
        else if (hsl2.h - hsl1.h < -180) {
            hsl2.h += 360;
        }

        // % 360 brings a hue shifted past 360 back into range.
        double h = interpolateParameter(alpha, hsl1.h, hsl2.h) % 360;
        double s = interpolateParameter(alpha, hsl1.s, hsl2.s);
        double l = interpolateParameter(alpha, hsl1.l, hsl2.l);

        return new RgbColor(new HslColor(h, s, l));
    }
}
