/*
 * Holds a color as hue in degrees from 0 up to 360, with saturation and lightness from 0 to 1. The
 * second constructor converts an RgbColor to these values with the usual RGB to HSL formulas.
 */
package com.renrinix.freeflight.thermal.palette;

public class HslColor {
    public double h, s, l;

    public HslColor(double _h, double _s, double _l) {
        h = _h;
        s = _s;
        l = _l;
    }

    public HslColor(RgbColor rgb) {
        double r = (double)(rgb.r & 0xFF) / 255.0;
        double g = (double)(rgb.g & 0xFF) / 255.0;
        double b = (double)(rgb.b & 0xFF) / 255.0;

        double minval = Math.min(r, Math.min(g, b));
        double maxval = Math.max(r, Math.max(g, b));
        double mdiff = maxval - minval;

        l = (maxval + minval) / 2.0;
        // A grey has equal channels and no hue, so both hue and saturation are set to 0, and the
        // division by mdiff below is skipped.
        if (Math.abs(mdiff) < 0.00001) {
            s = 0.0;
            h = 0.0;
        }
        else {
            if (l <= 0.5) {
                s = mdiff / (maxval + minval);
            }
            else {
                s = mdiff / (2 - maxval - minval);
            }

            double rnorm = (maxval - r) / mdiff;
            double gnorm = (maxval - g) / mdiff;
            double bnorm = (maxval - b) / mdiff;

            // The largest channel picks the 60-degree sector. Pure blue (0,0,1) gives gnorm 1 and
            // rnorm 1, so h = 4 * 60 = 240.
            if (r == maxval) {
                h = bnorm - gnorm;
            }
            else if (g == maxval) {
                h = 2 + rnorm - bnorm;
            }
            else { // b == maxval
                h = 4 + gnorm - rnorm;
            }

            h *= 60;
            if (h < 0) {
                h += 360;
            }
        }
    }
}
