/*
 * Blends two colours channel by channel by passing each unsigned 0..255 value through the
 * inherited interpolateParameter.
 */
package com.renrinix.freeflight.thermal.palette;

public class RgbInterpolation extends Interpolation
{
    @Override
    public RgbColor interpolateRgb(double a, RgbColor c1, RgbColor c2)
    {
        final double r = interpolateParameter(a, c1.r & 0xFF, c2.r & 0xFF);
        final double g = interpolateParameter(a, c1.g & 0xFF, c2.g & 0xFF);
        final double b = interpolateParameter(a, c1.b & 0xFF, c2.b & 0xFF);

        // Casting truncates toward zero, and the int constructor clamps anything outside 0..255.
        return new RgbColor((int)r, (int)g, (int)b);
    }
}
