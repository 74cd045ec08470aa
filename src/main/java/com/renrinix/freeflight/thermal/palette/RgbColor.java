/*
 * Holds an opaque colour as three byte channels. It can be built from clamped ints, from a packed
 * 0xRRGGBB int or from an HSL colour, and turned into a packed ARGB int or a packed fixed-point
 * YUV int. Channels above 127 are stored as negative bytes, so every read masks with 0xFF.
 */
package com.renrinix.freeflight.thermal.palette;

public class RgbColor
{
    public byte r;
    public byte g;
    public byte b;

    /**
     * Out-of-range channels are clamped, not wrapped: 300 becomes 255 and -5 becomes 0.
     */
    public RgbColor(int _r, int _g, int _b)
    {
        r = (byte)Math.min(255, Math.max(0, _r));
        g = (byte)Math.min(255, Math.max(0, _g));
        b = (byte)Math.min(255, Math.max(0, _b));
    }

    public RgbColor(byte _r, byte _g, byte _b)
    {
        r = _r;
        g = _g;
        b = _b;
    }

    /**
     * Bits above the low 24, such as alpha, are dropped.
     */
    public RgbColor(int color)
    {
        r = (byte)((color >> 16) & 0xFF);
        g = (byte)((color >>  8) & 0xFF);
        b = (byte)((color >>  0) & 0xFF);
    }

    public int toInt()
    {
        return (0xFF << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | ((b & 0xFF) << 0);
    }

    private static int rgb2y(byte r, byte g, byte b)
    {
        // The weights 77+150+29 sum to 256, so white gives (256*255+128)>>8 = 255; the +128 rounds
        // before the shift.
        return (77 * (r & 0xFF) + 150 * (g & 0xFF) + 29 * (b & 0xFF) + 128) >> 8;
    }

    private static int rgb2u(byte r, byte g, byte b)
    {
        // The U and V weights each sum to zero, so any grey maps to 128 after the offset.
        return ((-43 * (r & 0xFF) - 84 * (g & 0xFF) + 127 * (b & 0xFF) + 128) >> 8) + 128;
    }

    private static int rgb2v(byte r, byte g, byte b)
    {
        return ((127 * (r & 0xFF) - 106 * (g & 0xFF) - 21 * (b & 0xFF) + 128) >> 8) + 128;
    }

    public int toIntYUV()
    {
        // The top byte stays zero, unlike toInt.
        return (rgb2y(r, g, b) << 16) | (rgb2u(r, g, b) << 8) | rgb2v(r, g, b);
    }

    @Override
    public String toString()
    {
        return "(0x" + Integer.toHexString(((int)r) & 0xFF) + ",0x" + Integer.toHexString(((int)g) & 0xFF) + ",0x" + Integer.toHexString(((int)b) & 0xFF) + ')';
    }

    /**
     * Example with l=0.5, s=1, h=0: q=1 and p=0. Red samples hue 120 and gives 1, green samples
     * hue 0 and gives 0, and blue's hue -120 wraps to 240 and gives 0, so the result is (255,0,0).
     */
    public RgbColor(HslColor hslColor)
    {
        double q;
        if (hslColor.l <= 0.5) {
            q = hslColor.l * (1.0 + hslColor.s);
        } else {
            q = hslColor.l + hslColor.s - hslColor.l * hslColor.s;
        }
        double p = 2.0 * hslColor.l - q;

        double double_r, double_g, double_b;
        if (hslColor.s == 0.0) {
            double_r = hslColor.l;
            double_g = hslColor.l;
            double_b = hslColor.l;
        } else {
            double_r = qqhToRgb(p, q, hslColor.h + 120.0);
            double_g = qqhToRgb(p, q, hslColor.h);
            double_b = qqhToRgb(p, q, hslColor.h - 120.0);
        }

        r = (byte) Math.min(255, Math.max(0, (int)(255.0 * double_r)));
        g = (byte) Math.min(255, Math.max(0, (int)(255.0 * double_g)));
        b = (byte) Math.min(255, Math.max(0, (int)(255.0 * double_b)));
    }

    // Computes one channel (0..1) from the HSL helper values and a hue in degrees.
    private static double qqhToRgb(double q1, double q2, double hue)
    {
        // Only one wrap is applied, so hues must lie within -360..720 to land in range; exactly
        // 360 falls to the last branch, which matches hue 0.
        if (hue > 360.0) {
            hue -= 360.0;
        } else if (hue < 0.0) {
            hue += 360.0;
        }

        final double ret;
        if (hue < 60.0) {
            ret = q1 + (q2 - q1) * hue / 60.0;
        } else if (hue < 180.0) {
            ret = q2;
        } else if (hue < 240.0) {
            ret = q1 + (q2 - q1) * (240.0 - hue) / 60.0;
        } else {
            ret = q1;
        }

        return ret;
    }
}
