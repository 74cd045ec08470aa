/*
 * Turns thermal frames, whose pixel values are temperatures in kelvin×64, into colors through two
 * precomputed 65536-entry tables: one packed ARGB and one packed YUV. Color keys are inserted
 * either as absolute kelvin temperatures or as percents. compute() then picks the mode from
 * whichever map holds at least two keys and fills both tables by interpolating between
 * neighbouring keys. In kelvin mode a pixel value indexes the tables directly. In dynamic percent
 * mode each frame's min and max, smoothed across calls by the temporal filter fields, rescale
 * pixels into 0..65535 before lookup. Keys must be inserted and compute() run before processing,
 * and every process method returns Stats about the frame extremes.
 */
package com.renrinix.freeflight.thermal.palette;

import android.graphics.Color;
import android.support.annotation.FloatRange;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Range;

import com.renrinix.freeflight.thermal.TemperatureDisplayTextViewWrapper;
import com.renrinix.freeflight.thermal.ThermalFrame;
import com.renrinix.freeflight.thermal.preferences.PalettePreferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Palette {

    private static final String TAG = "Palette";
    /**
     * Percent-mode YUV and stats paths widen any narrower frame range symmetrically to this width,
     * so a nearly uniform scene is not stretched across the whole palette.
     */
    private static final int MIN_TEMP_RANGE_KELVIN64 = 512;// 512 = 8 degrees kelvin

    /**
     * A filtered min or max that moves by less than this is taken as is; larger jumps are smoothed
     * with the ratio below.
     */
    private static final int DYNAMIC_PERCENT_TEMPORAL_FILTER_THRESHOLD = 64; // 1 degree kelvin
    /**
     * Weight kept by the previous filtered value; the new frame value contributes 0.3. Example:
     * current min 20000, new 20640, the difference 640 is at least 64, so the result is 20000*0.7
     * + 20640*0.3 = 20192.
     */
    private static final double DYNAMIC_PERCENT_TEMPORAL_FILTER_RATIO = 0.7;

    public static final int MODE_TEMP_KELVIN = 0;
    public static final int MODE_DYNAMIC_PERCENT = 1;

    public static final int GAIN_MODE_LOW = 0;
    public static final int GAIN_MODE_HIGH = 1;

    public static final int BLENDING_MODE_AVERAGE = 0;
    public static final int BLENDING_MODE_MAX = 1;
    public static final int BLENDING_MODE_MASK = 2;

    private int mGainMode = Palette.GAIN_MODE_HIGH;

    private int mBlendingMode = Palette.BLENDING_MODE_AVERAGE;

    /**
     * Percent of the thermal picture to be visible.
     * 0: thermal picture not visible, 100: thermal picture full screen. Default is 50%.
     */
    @IntRange(from = 0, to = 100)
    private int mVisiblePercent = 50;

    /**
     * Max clip value for the visible color.
     */
    @IntRange(from = 0, to = 255)
    private int mVisibleClipMax = 255;

    /**
     * Minimum ratio where the color is no more totally transparent
     */
    @FloatRange(from = 0.0, to = 1.0)
    private float mMinVisibleRatio = 0.0f;

    /**
     * Pixel ratio when a mask is visible.
     */
    private float mMaskFactor = 0.63f;

    /**
     * Kelvin×64 bounds of the temperature keys, set by computeTemp and reported as palette bounds
     * in kelvin-mode Stats.
     */
    private int mMinTemp = 0;
    private int mMaxTemp = 0;
    /**
     * Chosen by compute(Interpolation) from the key maps; every process, scaleTo and getKeyStrings
     * call branches on it.
     */
    private int mMode = MODE_TEMP_KELVIN;

    // key point are based on percent of the range (temperature: minTemp to maxTemp)
    //percent in value
    private TreeMap<Double, RgbColor> mPercentMap = new TreeMap<>();
    /**
     * Keys are whole kelvin (e.g. 273), not kelvin×64; computeTemp multiplies by 64 when building
     * the tables.
     */
    private TreeMap<Integer, RgbColor> mTempMap = new TreeMap<>();

    // percentmap normalized to 1.0
    private TreeMap<Double, RgbColor> mNormalizedMap = new TreeMap<>();

    // all color combination precalculatd
    private int[] mIndexedColors = new int[65536];
    /**
     * Same indexing as mIndexedColors, with Y in bits 16-23, U in bits 8-15 and V in bits 0-7, as
     * the YUV420 writers unpack it.
     */
    private int[] mIndexedColorsYUV = new int[65536];

    /**
     * Interpolation id last applied by compute(int); null until then, and used to skip a rebuild
     * when the same id is requested again.
     */
    private Integer mInterpolation = null;

    /**
     * 0..65535, the valid index span of both tables; used to clamp the Stats color indices in
     * percent mode.
     */
    private Range<Integer> mAllowedTempRange = new Range<>(0, mIndexedColors.length - 1);
    private String mName = "";

    /**
     * -1 marks that no frame has seeded the filter yet; initFilter() restores this for both
     * bounds.
     */
    private int mDynamicPercentTemporalFilterCurrentMin = -1;
    private int mDynamicPercentTemporalFilterCurrentMax = -1;

    //******************************************************
    // constructors
    //******************************************************

    private Palette() {
    }

    private static String defaultName() {
        return "default";
    }

    /**
     * Builds a six-key kelvin palette interpolated in HSL. A compute failure is only logged and
     * the palette is still returned. The private compute overload leaves mInterpolation null, so a
     * later compute(int) call rebuilds the tables whatever id it is given.
     */
    public static Palette defaultPalette() {
        Palette palette = new Palette();
        palette.setName(Palette.defaultName());
        palette.insertTempKey(273, 5, 5, 5); // -0.15 degrees
        palette.insertTempKey(298, 150, 150, 150); // 24.85 degrees
        palette.insertTempKey(303, 250, 240, 0); // 29.85 degrees
        palette.insertTempKey(313, 250, 40, 40); // 39.85 degrees
        palette.insertTempKey(443, 250, 0, 0); // 169.85 degrees
        palette.insertTempKey(473, 40, 10, 90); // 199.85 degrees
        try {
            // Only temperature keys are present, so this selects MODE_TEMP_KELVIN.
            palette.compute(new HslInterpolation());
        } catch (PaletteException e) {
            Log.e(TAG, "compute issue: " + e.getMessage());
        }
        return palette;
    }

    /**
     * No keys and all-zero tables: until keys are inserted and compute runs, every pixel maps to 0
     * (transparent black) in the default kelvin mode.
     */
    public static Palette emptyPalette() {
        return new Palette();
    }

    /**
     * thermalData must hold at least as many values as the output buffer. In kelvin mode each
     * value must also be a valid table index, 0..65535.
     */
    public void processRGB(int[] thermalData, int[] argb8888Buffer) {
        if (mMode == MODE_TEMP_KELVIN) {
            processTempRGB(thermalData, argb8888Buffer);
        } else {
            processPercentRGB(thermalData, argb8888Buffer);
        }
    }

    /**
     * yuvBuffer holds the Y, U and V planes in that order. A null buffer skips all writing, but
     * Stats are still returned, and percent mode still advances the temporal filter.
     */
    public Palette.Stats processYUV420(ThermalFrame thermalFrame, byte[][] yuvBuffer) {
        Palette.Stats stats;
        if (mMode == MODE_TEMP_KELVIN) {
            stats = processTempYUV420(thermalFrame, yuvBuffer);
        } else {
            stats = processPercentYUV420(thermalFrame, yuvBuffer);
        }
        return stats;
    }

    /**
     * In percent mode the flag decides whether this call advances the shared temporal filter; when
     * false the raw frame min and max are used. Kelvin mode ignores the flag.
     */
    public Palette.Stats processStats(ThermalFrame thermalFrame, boolean calledFromWorkerThread) {
        Palette.Stats stats;
        if (mMode == MODE_TEMP_KELVIN) {
            stats = processTempStats(thermalFrame);
        } else {
            stats = processPercentStats(thermalFrame, calledFromWorkerThread);
        }

        return stats;
    }

    /**
     * Compute the Palette statistics for the given thermal frame
     */
    private Palette.Stats processTempStats(ThermalFrame thermalFrame) {
        // Kelvin mode has fixed palette bounds, and the colors of the frame extremes are looked up
        // directly by their kelvin×64 value; the colorMap handed out is the 0..1 normalized map.
        return new Stats(mMinTemp, thermalFrame.tempMin(), mIndexedColors[thermalFrame.tempMin()], mMaxTemp, thermalFrame.tempMax(), mIndexedColors[thermalFrame.tempMax()], mNormalizedMap);
    }

    private void processTempRGB(int[] thermalData, int[] argb8888Buffer) {
        // The loop is driven by the output length, so extra thermal values are ignored.
        for (int i = 0; i < argb8888Buffer.length; i++) {
            int temp_value = thermalData[i];
            argb8888Buffer[i] = mIndexedColors[temp_value];
        }
    }

    private Palette.Stats processTempYUV420(ThermalFrame thermalFrame, byte[][] yuvBuffer) {
        if (yuvBuffer != null) {
            final byte[] yBuffer = yuvBuffer[0];
            final byte[] uBuffer = yuvBuffer[1];
            final byte[] vBuffer = yuvBuffer[2];
            final int[] thermalData = thermalFrame.thermalData();
            final int thermalWidth = thermalFrame.width();
            final int thermalHeight = thermalFrame.height();
            int row, col;

            // Reads the frame as 2x2 blocks, writing four luma samples and one averaged U and V
            // sample per block; this layout expects even width and height.
            for (row = 0; row < thermalHeight; row += 2) {
                for (col = 0; col < thermalWidth; col += 2) {
                    final int colorYUV00 = mIndexedColorsYUV[thermalData[row * thermalWidth + col]];
                    final int colorYUV01 = mIndexedColorsYUV[thermalData[row * thermalWidth + col + 1]];
                    final int colorYUV10 = mIndexedColorsYUV[thermalData[(row + 1) * thermalWidth + col]];
                    final int colorYUV11 = mIndexedColorsYUV[thermalData[(row + 1) * thermalWidth + col + 1]];

                    // Luma comes from bits 16-23 of the packed YUV entry.
                    yBuffer[row * thermalWidth + col] = (byte)((colorYUV00 >> 16) & 0xFF);
                    yBuffer[row * thermalWidth + col + 1] = (byte)((colorYUV01 >> 16) & 0xFF);
                    yBuffer[(row + 1) * thermalWidth + col] = (byte)((colorYUV10 >> 16) & 0xFF);
                    yBuffer[(row + 1) * thermalWidth + col + 1] = (byte)((colorYUV11 >> 16) & 0xFF);

                    // The chroma planes are quarter size with row stride width/2. Each sample is
                    // the truncated mean of the block, e.g. U bytes 100, 102, 104, 110 give 416/4
                    // = 104.
                    uBuffer[(row / 2) * (thermalWidth / 2) + (col / 2)] = (byte)(((((colorYUV00 >> 8) & 0xFF) + ((colorYUV01 >> 8) & 0xFF) + ((colorYUV10 >> 8) & 0xFF) + ((colorYUV11 >> 8) & 0xFF)) / 4));
                    vBuffer[(row / 2) * (thermalWidth / 2) + (col / 2)] = (byte)(((((colorYUV00) & 0xFF) + (((colorYUV01) & 0xFF)) + (((colorYUV10) & 0xFF)) + (((colorYUV11) & 0xFF))) / 4));
                }
            }
        }

        // Stats are computed whether or not a buffer was written.
        return processTempStats(thermalFrame);
    }

    private Palette.Stats processPercentStats(ThermalFrame thermalFrame, boolean calledFromWorkerThread) {
        int frameMinTemp = thermalFrame.tempMin();
        int frameMaxTemp = thermalFrame.tempMax();
        if (calledFromWorkerThread) {
            frameMinTemp = adjustDynamicPercentTemporalFilterCurrentMin(frameMinTemp);
            frameMaxTemp = adjustDynamicPercentTemporalFilterCurrentMax(frameMaxTemp);
        }

        // Example: min 19000, max 19200 gives range 200, so 156 is added to each side, giving
        // 18844..19356 and range 512. An odd shortfall loses one to integer division, so the
        // result is 511.
        int tempRange = frameMaxTemp - frameMinTemp;
        if (tempRange < MIN_TEMP_RANGE_KELVIN64) {
            frameMaxTemp += (MIN_TEMP_RANGE_KELVIN64 - tempRange) / 2;
            frameMinTemp -= (MIN_TEMP_RANGE_KELVIN64 - tempRange) / 2;
            tempRange = frameMaxTemp - frameMinTemp;
        }

        Stats stats;
        // Guards the divisions below against a zero range; when taken, both extremes get the
        // mid-table color at 32767 and the raw frame bounds.
        if (tempRange != 0) {
            // Maps the raw frame minimum into 0..65535 relative to the filtered and widened
            // bounds. It is clamped because a lagging filter can leave the raw value outside them,
            // e.g. filtered min 19000, range 1000, raw min 18900 gives -6553, which becomes 0.
            int minIndex = ((thermalFrame.tempMin() - frameMinTemp) * 65535 / tempRange);
            minIndex = mAllowedTempRange.clamp(minIndex);

            int maxIndex = ((thermalFrame.tempMax() - frameMinTemp) * 65535 / tempRange);
            maxIndex = mAllowedTempRange.clamp(maxIndex);

            // Percent-mode Stats report the filtered and widened bounds as palette temperatures
            // and pass the percent map (keys 0..100) rather than the normalized map.
            stats = new Stats(frameMinTemp, thermalFrame.tempMin(), mIndexedColors[minIndex], frameMaxTemp, thermalFrame.tempMax(), mIndexedColors[maxIndex], mPercentMap);
        } else {
            stats = new Stats(thermalFrame.tempMin(), thermalFrame.tempMin(), mIndexedColors[32767], thermalFrame.tempMax(), thermalFrame.tempMax(), mIndexedColors[32767], mPercentMap);
        }

        return stats;
    }

    private void processPercentRGB(int[] thermalData, int[] argb8888Buffer) {
        // min starts at 65535 and max at 0 so the first pixel replaces both; an empty buffer
        // leaves them at these values.
        int relative_temp_value, temp_value, i, tempRange, minTemp = 65535, maxTemp = 0;

        for (i = 0; i < argb8888Buffer.length; i++) {
            temp_value = thermalData[i];
            if (temp_value > maxTemp) {
                maxTemp = temp_value;
            }
            if (temp_value < minTemp) {
                minTemp = temp_value;
            }
        }

        // This path always advances the filter and, unlike the YUV and stats paths, does not widen
        // to MIN_TEMP_RANGE_KELVIN64, so a uniform frame yields a zero range.
        minTemp = adjustDynamicPercentTemporalFilterCurrentMin(minTemp);
        maxTemp = adjustDynamicPercentTemporalFilterCurrentMax(maxTemp);
        tempRange = maxTemp - minTemp;

        if (tempRange != 0) {
            for (i = 0; i < argb8888Buffer.length; i++) {
                temp_value = thermalData[i];
                // Example: filtered bounds 20000..21000 and pixel 20500 give 500*65535/1000 =
                // 32767, the middle of the table.
                relative_temp_value = (temp_value - minTemp) * 65535 / tempRange;

                // Clamping is needed because filtered bounds can sit inside the frame's actual
                // range.
                if (relative_temp_value < 0) {
                    relative_temp_value = 0;
                } else if (relative_temp_value > 65535) {
                    relative_temp_value = 65535;
                }
                argb8888Buffer[i] = (mIndexedColors[relative_temp_value]);
            }
        } else {
            // With zero range every pixel takes entry 0, the lowest key's color, whereas the YUV
            // and stats paths use the middle entry 32767.
            for (i = 0; i < argb8888Buffer.length; i++) {
                argb8888Buffer[i] = (mIndexedColors[0]);
            }
        }
    }

    /**
     * Percent-mode YUV output always advances the temporal filter, with no flag, then widens the
     * range and writes 2x2 blocks as the kelvin path does.
     */
    private Palette.Stats processPercentYUV420(ThermalFrame thermalFrame, byte[][] yuvBuffer) {
        int temp_value;
        int relative_temp_value00, relative_temp_value01, relative_temp_value10, relative_temp_value11;
        int row, col;

        final int[] thermalData = thermalFrame.thermalData();
        final int thermalWidth = thermalFrame.width();
        final int thermalHeight = thermalFrame.height();

        int frameMinTemp = adjustDynamicPercentTemporalFilterCurrentMin(thermalFrame.tempMin());
        int frameMaxTemp = adjustDynamicPercentTemporalFilterCurrentMax(thermalFrame.tempMax());

        int tempRange = frameMaxTemp - frameMinTemp;
        if (tempRange < MIN_TEMP_RANGE_KELVIN64) {
            frameMaxTemp += (MIN_TEMP_RANGE_KELVIN64 - tempRange) / 2;
            frameMinTemp -= (MIN_TEMP_RANGE_KELVIN64 - tempRange) / 2;
            tempRange = frameMaxTemp - frameMinTemp;
        }

        Stats stats;
        if (tempRange != 0) {
            if (yuvBuffer != null) {
                final byte[] yBuffer = yuvBuffer[0];
                final byte[] uBuffer = yuvBuffer[1];
                final byte[] vBuffer = yuvBuffer[2];

                // Row stride of the quarter-size U and V planes.
                final int halfWidth = thermalWidth / 2;
                for (row = 0; row < thermalHeight; row += 2) {
                    final int rowStart = row * thermalWidth;
                    final int nextRowStart = (row + 1) * thermalWidth;
                    for (col = 0; col < thermalWidth; col += 2) {
                        temp_value = thermalData[rowStart + col];
                        // Each of the four pixels is rescaled on its own and clamped below before
                        // its color is looked up.
                        relative_temp_value00 = (temp_value - frameMinTemp) * 65535 / tempRange;
                        temp_value = thermalData[rowStart + col + 1];
                        relative_temp_value01 = (temp_value - frameMinTemp) * 65535 / tempRange;
                        temp_value = thermalData[nextRowStart + col];
                        relative_temp_value10 = (temp_value - frameMinTemp) * 65535 / tempRange;
                        temp_value = thermalData[nextRowStart + col + 1];
                        relative_temp_value11 = (temp_value - frameMinTemp) * 65535 / tempRange;

                        if (relative_temp_value00 < 0) {
                            relative_temp_value00 = 0;
                        } else if (relative_temp_value00 > 65535) {
                            relative_temp_value00 = 65535;
                        }
                        if (relative_temp_value01 < 0) {
                            relative_temp_value01 = 0;
                        } else if (relative_temp_value01 > 65535) {
                            relative_temp_value01 = 65535;
                        }
                        if (relative_temp_value10 < 0) {
                            relative_temp_value10 = 0;
                        } else if (relative_temp_value10 > 65535) {
                            relative_temp_value10 = 65535;
                        }
                        if (relative_temp_value11 < 0) {
                            relative_temp_value11 = 0;
                        } else if (relative_temp_value11 > 65535) {
                            relative_temp_value11 = 65535;
                        }

                        final int colorYUV00 = mIndexedColorsYUV[relative_temp_value00];
                        final int colorYUV01 = mIndexedColorsYUV[relative_temp_value01];
                        final int colorYUV10 = mIndexedColorsYUV[relative_temp_value10];
                        final int colorYUV11 = mIndexedColorsYUV[relative_temp_value11];

                        yBuffer[rowStart + col] = (byte)((colorYUV00 >> 16) & 0xFF);
                        yBuffer[rowStart + col + 1] = (byte)((colorYUV01 >> 16) & 0xFF);
                        yBuffer[(row + 1) * thermalWidth + col] = (byte)((colorYUV10 >> 16) & 0xFF);
                        yBuffer[(row + 1) * thermalWidth + col + 1] = (byte)((colorYUV11 >> 16) & 0xFF);

                        uBuffer[(row / 2) * (halfWidth) + (col / 2)] = (byte)(((((colorYUV00 >> 8) & 0xFF) + ((colorYUV01 >> 8) & 0xFF) + ((colorYUV10 >> 8) & 0xFF) + ((colorYUV11 >> 8) & 0xFF)) / 4));
                        vBuffer[(row / 2) * (halfWidth) + (col / 2)] = (byte)(((((colorYUV00) & 0xFF) + (((colorYUV01) & 0xFF)) + (((colorYUV10) & 0xFF)) + (((colorYUV11) & 0xFF))) / 4));
                    }
                }
            }

            // Stats use the same filtered and widened bounds that colored the pixels, so the
            // reported extreme colors match the image.
            int minIndex = ((thermalFrame.tempMin() - frameMinTemp) * 65535 / tempRange);
            minIndex = mAllowedTempRange.clamp(minIndex);

            int maxIndex = ((thermalFrame.tempMax() - frameMinTemp) * 65535 / tempRange);
            maxIndex = mAllowedTempRange.clamp(maxIndex);

            stats = new Stats(frameMinTemp, thermalFrame.tempMin(), mIndexedColors[minIndex], frameMaxTemp, thermalFrame.tempMax(), mIndexedColors[maxIndex], mPercentMap);
        } else {
            // Zero range: every block is filled with the middle palette color.
            if (yuvBuffer != null) {
                final byte[] yBuffer = yuvBuffer[0];
                final byte[] uBuffer = yuvBuffer[1];
                final byte[] vBuffer = yuvBuffer[2];
                for (row = 0; row < thermalHeight; row += 2) {
                    for (col = 0; col < thermalWidth; col += 2) {
                        final int colorYUV00 = mIndexedColorsYUV[32767];
                        final int colorYUV01 = mIndexedColorsYUV[32767];
                        final int colorYUV10 = mIndexedColorsYUV[32767];
                        final int colorYUV11 = mIndexedColorsYUV[32767];

                        yBuffer[row * thermalWidth + col] = (byte)((colorYUV00 >> 16) & 0xFF);
                        yBuffer[row * thermalWidth + col + 1] = (byte)((colorYUV01 >> 16) & 0xFF);
                        yBuffer[(row + 1) * thermalWidth + col] = (byte)((colorYUV10 >> 16) & 0xFF);
                        yBuffer[(row + 1) * thermalWidth + col + 1] = (byte)((colorYUV11 >> 16) & 0xFF);

                        uBuffer[(row / 2) * (thermalWidth / 2) + (col / 2)] = (byte)(((((colorYUV00 >> 8) & 0xFF) + ((colorYUV01 >> 8) & 0xFF) + ((colorYUV10 >> 8) & 0xFF) + ((colorYUV11 >> 8) & 0xFF)) / 4));
                        vBuffer[(row / 2) * (thermalWidth / 2) + (col / 2)] = (byte)(((((colorYUV00) & 0xFF) + (((colorYUV01) & 0xFF)) + (((colorYUV10) & 0xFF)) + (((colorYUV11) & 0xFF))) / 4));
                    }
                }
            }

            stats = new Stats(thermalFrame.tempMin(), thermalFrame.tempMin(), mIndexedColors[32767], thermalFrame.tempMax(), thermalFrame.tempMax(), mIndexedColors[32767], mPercentMap);
        }

        return stats;
    }

    /**
     * The first call after reset seeds the value. A change under 64 (one kelvin) is followed
     * exactly, and a larger change moves 30% toward the new value, truncated to int. Calls from
     * different process paths share this state.
     */
    private int adjustDynamicPercentTemporalFilterCurrentMin(int minTemp) {
        if (mDynamicPercentTemporalFilterCurrentMin == -1) {
            mDynamicPercentTemporalFilterCurrentMin = minTemp;
        } else if (Math.abs(mDynamicPercentTemporalFilterCurrentMin - minTemp) < DYNAMIC_PERCENT_TEMPORAL_FILTER_THRESHOLD) {
            mDynamicPercentTemporalFilterCurrentMin = minTemp;
        } else {
            mDynamicPercentTemporalFilterCurrentMin = (int)((mDynamicPercentTemporalFilterCurrentMin * DYNAMIC_PERCENT_TEMPORAL_FILTER_RATIO) + (minTemp * (1 - DYNAMIC_PERCENT_TEMPORAL_FILTER_RATIO)));
        }
        return mDynamicPercentTemporalFilterCurrentMin;
    }

    /**
     * Same filter as the minimum, applied to the maximum with its own stored value.
     */
    private int adjustDynamicPercentTemporalFilterCurrentMax(int maxTemp) {
        if (mDynamicPercentTemporalFilterCurrentMax == -1) {
            mDynamicPercentTemporalFilterCurrentMax = maxTemp;
        } else if (Math.abs(mDynamicPercentTemporalFilterCurrentMax - maxTemp) < DYNAMIC_PERCENT_TEMPORAL_FILTER_THRESHOLD) {
            mDynamicPercentTemporalFilterCurrentMax = maxTemp;
        } else {
            mDynamicPercentTemporalFilterCurrentMax = (int)((mDynamicPercentTemporalFilterCurrentMax * DYNAMIC_PERCENT_TEMPORAL_FILTER_RATIO) + (maxTemp * (1 - DYNAMIC_PERCENT_TEMPORAL_FILTER_RATIO)));
        }
        return mDynamicPercentTemporalFilterCurrentMax;
    }

    // Scale the palette to the size of the ARGB_8888 buffer
    public void scaleTo(int[] argb8888Buffer) {
        int bufferLength = argb8888Buffer.length;
        int i;

        if (mMode == MODE_TEMP_KELVIN) {
            int minTemp64 = mTempMap.firstKey() * 64;
            int maxTemp64 = mTempMap.lastKey() * 64;
            for (i = 0; i < bufferLength; i++) {
                int index = bufferLength - (i + 1); // flipped: highest value first
                // Example: keys 273..473 give 17472..30272. With length 100, i=50 gives 17472 +
                // 12800*50/100 = 24072, written at index 49; i never reaches the length, so the
                // top key value itself is not sampled.
                int color_index = minTemp64 + (maxTemp64 - minTemp64) * i / bufferLength;
                argb8888Buffer[index] = mIndexedColors[color_index];
            }
        } else {
            for (i = 0; i < bufferLength; i++) {
                int index = bufferLength - (i + 1); // flipped: highest value first
                // Entries whose position falls below mMinVisibleRatio become transparent black.
                // With ratio 0.1 and length 100, i=0..9 fill indices 99..90, the bottom of the
                // strip.
                if (((float) i / (float) bufferLength) >= mMinVisibleRatio) {
                    int color_index = 65535 * i / bufferLength;
                    argb8888Buffer[index] = mIndexedColors[color_index];
                } else {
                    argb8888Buffer[index] = Color.argb(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Returns one label per key, keyed by its 0..100 position along the palette.
     */
    public TreeMap<Double, String> getKeyStrings() {
        TreeMap<Double, String> ret = new TreeMap<>();

        if (mMode == MODE_TEMP_KELVIN) {
            int minTemp = mTempMap.firstKey();
            int maxTemp = mTempMap.lastKey();

            for (Integer temp : mTempMap.keySet()) {
                // Example: key 298 between 273 and 473 sits at 25/200*100 = 12.5.
                double p = ((double) temp - minTemp) / ((double) maxTemp - minTemp) * 100;
                String s = TemperatureDisplayTextViewWrapper.temperatureKelvin64ToString(temp * 64, 0, true);
                ret.put(p, s);
            }
        } else {
            for (Double percent : mPercentMap.keySet()) {
                // Labels truncate the percent, so 12.7 shows as "12%".
                String s = String.format(Locale.US, "%d%%", percent.intValue());
                ret.put(percent, s);
            }
        }

        return ret;
    }

    public void insertPercentKey(double percent, int r, int g, int b) {
        insertPercentKey(percent, new RgbColor(r, g, b));
    }

    /**
     * An equal percent replaces the earlier color. The tables change only when compute runs, and
     * compute(int) rebuilds only when the interpolation id differs from the last one applied.
     */
    public void insertPercentKey(double percent, RgbColor color) {
        mPercentMap.put(percent, color);
        Log.d(TAG, "New percent key inserted: " + percent + ", " + color.toString());
    }

    public void insertTempKey(int temp, int r, int g, int b) {
        insertTempKey(temp, new RgbColor(r, g, b));
    }

    /**
     * temp is whole kelvin; the log also shows the kelvin×64 value the tables use.
     */
    public void insertTempKey(int temp, RgbColor color) {
        mTempMap.put(temp, color);
        Log.d(TAG, "New temp key inserted: " + temp + " (" + temp * 64 + "), " + color.toString());
    }

    // interpolation: 0 = HSL, 1 = RGB
    public void compute(int interpolation) throws PaletteException {
        if (mInterpolation == null || mInterpolation != interpolation) {
            switch (interpolation) {
                case PalettePreferences.INTERPOLATION_HSL:
                    compute(new HslInterpolation());
                    break;
                case PalettePreferences.INTERPOLATION_RGB:
                    compute(new RgbInterpolation());
                    break;
                default:
                    break;
            }
            mInterpolation = interpolation;
        }
    }

    /**
     * Kelvin mode needs at least two temperature keys and fewer than two percent keys. Example:
     * one temperature key and three percent keys select percent mode, and the lone temperature key
     * is ignored.
     */
    private void compute(Interpolation interpolation) throws PaletteException {
        if (mTempMap.size() < 2 && mPercentMap.size() < 2) {
            throw new PaletteException("Palette must have at least 2 keys defined");
        } else if (mTempMap.size() >= 2 && mPercentMap.size() >= 2) {
            throw new PaletteException("Palette must have only 1 type of keys: temp or percent");
        } else if (mTempMap.size() >= 2) {
            mMode = MODE_TEMP_KELVIN;
            computeTemp(interpolation);
        } else {
            mMode = MODE_DYNAMIC_PERCENT;
            computePercent(interpolation);
        }
    }

    /**
     * Builds the kelvin×64-indexed tables from mTempMap and records the key bounds for Stats.
     */
    private void computeTemp(Interpolation interpolation) {
        TreeMap<Integer, RgbColor> temp64Map = new TreeMap<>();

        // convert raw temperature to kelvin*64 and find minTemp & maxTemp
        int minTemp = 0xFFFF;
        int maxTemp = 0;
        for (Map.Entry<Integer, RgbColor> entry : mTempMap.entrySet()) {
            int temper = entry.getKey() * 64;
            if (temper < minTemp) {
                minTemp = temper;
            }
            if (temper > maxTemp) {
                maxTemp = temper;
            }
            temp64Map.put(temper, entry.getValue());
        }

        // normalize to 1
        for (Map.Entry<Integer, RgbColor> entry : mTempMap.entrySet()) {
            int temper = entry.getKey() * 64;
            // Positions each key on 0..1 between the lowest and highest key. mNormalizedMap is not
            // cleared first, so keys from an earlier compute stay in it.
            mNormalizedMap.put((double) (temper - minTemp) / (maxTemp - minTemp), entry.getValue());
        }

        // Indices below the lowest key take its color, since floor is null; indices above the
        // highest take the highest color, since ceiling is null; an exact key takes its own color;
        // anything between is interpolated.
        for (int i = 0; i <= 0xFFFF; i++) {
            Map.Entry<Integer, RgbColor> floorEntry = temp64Map.floorEntry(i);
            Map.Entry<Integer, RgbColor> ceilingEntry = temp64Map.ceilingEntry(i);
            if (floorEntry == null) {
                mIndexedColors[i] = ceilingEntry.getValue().toInt();
            } else {
                if (ceilingEntry != null && !floorEntry.getKey().equals(ceilingEntry.getKey())) {
                    int curr = i;
                    int next = ceilingEntry.getKey();
                    int prev = floorEntry.getKey();
                    int segmentLength = next - prev;
                    int segmentPoint = curr - prev;
                    // Example: keys at 17472 and 19072 with i=18272 give alpha 800/1600 = 0.5.
                    double alpha = (double) segmentPoint / (double) segmentLength;
                    mIndexedColors[i] = interpolation.interpolateRgb(alpha, floorEntry.getValue(), ceilingEntry.getValue()).toInt();
                } else {
                    mIndexedColors[i] = floorEntry.getValue().toInt();
                }
            }
            // Each YUV entry is converted from the finished ARGB entry, so both tables always
            // describe the same colors.
            mIndexedColorsYUV[i] = new RgbColor(mIndexedColors[i]).toIntYUV();
        }

        // Stored only after the table is filled; processTempStats reports them.
        mMinTemp = minTemp;
        mMaxTemp = maxTemp;
    }

    // use percentmap directly
    private void computePercent(Interpolation interpolation) {
        // normalize to 1
        for (Map.Entry<Double, RgbColor> entry : mPercentMap.entrySet()) {
            // Divides by 100 so the percent keys land on the 0..1 scale.
            mNormalizedMap.put(entry.getKey() / 100, entry.getValue());
        }

        for (int i = 0; i <= 0xFFFF; i++) {
            double curr = ((((double) i * 100) / (double) 0xFFFF));
            Map.Entry<Double, RgbColor> floorEntry = mPercentMap.floorEntry(curr);
            Map.Entry<Double, RgbColor> ceilingEntry = mPercentMap.ceilingEntry(curr);
            if (floorEntry == null) {
                mIndexedColors[i] = ceilingEntry.getValue().toInt();
            } else {
                if (ceilingEntry != null && !floorEntry.getKey().equals(ceilingEntry.getKey())) {
                    double next = ceilingEntry.getKey();
                    double prev = floorEntry.getKey();
                    double segmentLength = next - prev;
                    double segmentPoint = curr - prev;
                    double alpha = segmentPoint / segmentLength;
                    mIndexedColors[i] = interpolation.interpolateRgb(alpha, floorEntry.getValue(), ceilingEntry.getValue()).toInt();
                } else {
                    mIndexedColors[i] = floorEntry.getValue().toInt();
                }
            }
            mIndexedColorsYUV[i] = new RgbColor(mIndexedColors[i]).toIntYUV();
        }
    }

    /**
     * Reflects the mode chosen by the last successful compute; it stays kelvin until then.
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Returns the live map; edits change the key set but not the tables until compute rebuilds
     * them.
     */
    public TreeMap<Double, RgbColor> getPercentMap() {
        return mPercentMap;
    }

    public TreeMap<Integer, RgbColor> getTempMap() {
        return mTempMap;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String name() {
        return mName;
    }

    //************************************************************************
    //region:Parameters (gainMode, visiblePercent...)
    //************************************************************************

    @GainMode
    public int getGainMode() {
        return mGainMode;
    }

    public void setGainMode(@GainMode int gainMode) {
        Log.d(TAG, String.format(Locale.US, "gainMode: %d", gainMode));
        this.mGainMode = gainMode;
    }

    @BlendingMode
    public int getBlendingMode() {
        return mBlendingMode;
    }

    public void setBlendingMode(@BlendingMode int blendingMode) {
        Log.d(TAG, String.format(Locale.US, "blendingMode: %d", blendingMode));
        this.mBlendingMode = blendingMode;
    }

    /**
     * The 0..1 normalized key map filled by compute, the one kelvin-mode Stats expose.
     */
    public TreeMap<Double, RgbColor> getMap() {
        return mNormalizedMap;
    }

    /**
     * See {@link #setVisiblePercent(int)} to have more details.
     *
     * @return visible percentage.
     */
    @IntRange(from = 0, to = 100)
    public int getVisiblePercent() {
        return mVisiblePercent;
    }

    /**
     * Set percent of the thermal picture to be visible.
     * 0: thermal picture not visible, 100: thermal picture full screen. Default is 50%.
     *
     * @param visiblePercent Visible percentage.
     */
    public void setVisiblePercent(@IntRange(from = 0, to = 100) int visiblePercent) {
        // An out-of-range value is logged and ignored, keeping the previous setting.
        if (visiblePercent >= 0 && visiblePercent <= 100) {
            Log.d(TAG, String.format(Locale.US, "visiblePercent: %d", visiblePercent));
            this.mVisiblePercent = visiblePercent;
        } else {
            Log.w(TAG, String.format(Locale.US, "visiblePercent %d is invalid", visiblePercent));
        }
    }

    @IntRange(from = 0, to = 255)
    public int getVisibleClipMax() {
        return mVisibleClipMax;
    }

    public void setVisibleClipMax(@IntRange(from = 0, to = 255) int visibleClipMax) {
        // Same rule as visiblePercent: invalid values only log a warning.
        if (visibleClipMax >= 0 && visibleClipMax <= 255) {
            Log.d(TAG, String.format(Locale.US, "visibleClipMax: %d", visibleClipMax));
            this.mVisibleClipMax = visibleClipMax;
        } else {
            Log.w(TAG, String.format(Locale.US, "visibleClipMax %d is invalid", visibleClipMax));
        }
    }

    @FloatRange(from = 0, to = 1)
    public float getMinVisibleRatio() {
        return mMinVisibleRatio;
    }

    public void setMinVisibleRatio(@FloatRange(from = 0, to = 1) float minVisibleRatio) {
        // Clamps rather than rejects, e.g. 1.5 is stored as 1.
        this.mMinVisibleRatio = Math.min(Math.max(minVisibleRatio, 0), 1);
    }

    /**
     * Return the pixel color for the given color percentage
     * @param percent pixel percent.
     * @return color corresponding to the given percentage point.
     */
    public int getColorFromPercent(@NonNull Double percent) {
        // Only an exact percent key matches; any other value, or a palette built from temperature
        // keys, yields 0, which is transparent black.
        int color = 0;
        RgbColor col = mPercentMap.get(percent);
        if (col != null) {
            color = col.toInt();
        }
        return color;
    }

    /**
     * Initialize Dynamic Percent Filter
     */
    public void initFilter() {
        // The next percent-mode frame will seed both bounds afresh instead of being smoothed
        // against older frames.
        mDynamicPercentTemporalFilterCurrentMin = -1;
        mDynamicPercentTemporalFilterCurrentMax = -1;
    }

    //endregion

    //************************************************************************
    //region:Stats class
    //************************************************************************
    public class Stats {
        /**
         * Palette bounds are the key bounds in kelvin mode, or the filtered and widened bounds in
         * percent mode, both in kelvin×64.
         */
        private final int mMinPaletteTemp;
        /**
         * Raw minimum of the frame, unfiltered.
         */
        private final int mMinFrameTemp;
        /**
         * ARGB color the palette gives the frame minimum.
         */
        private final int mMinColor;
        private final int mMaxPaletteTemp;
        private final int mMaxFrameTemp;
        private final int mMaxColor;
        /**
         * Holds the palette's own map reference as passed in: normalized keys in kelvin mode,
         * 0..100 percent keys in percent mode.
         */
        private TreeMap<Double, RgbColor> mColorMap;

        public Stats(int minPaletteTemp, int minFrameTemp, int minColor, int maxPaletteTemp, int maxFrameTemp, int maxColor, TreeMap<Double, RgbColor> colorMap) {
            mMinPaletteTemp = minPaletteTemp;
            mMinFrameTemp = minFrameTemp;
            mMinColor = minColor;
            mMaxPaletteTemp = maxPaletteTemp;
            mMaxFrameTemp = maxFrameTemp;
            mMaxColor = maxColor;
            mColorMap = colorMap;
        }

        public int minPaletteTemp() {
            return mMinPaletteTemp;
        }

        public int minFrameTemp() {
            return mMinFrameTemp;
        }

        public int minColor() {
            return mMinColor;
        }

        public int maxPaletteTemp() {
            return mMaxPaletteTemp;
        }

        public int maxFrameTemp() {
            return mMaxFrameTemp;
        }

        public int maxColor() {
            return mMaxColor;
        }

        public TreeMap<Double, RgbColor> colorMap() {
            return mColorMap;
        }
    }
    //endregion

    //************************************************************************
    //region:PaletteException class
    //************************************************************************
    public class PaletteException extends Exception {
        /**
         * Carries the message of a compute failure, such as too few keys or both key types
         * defined.
         */
        public PaletteException(String string) {
            super(string);
        }
    }
    //endregion

    //************************************************************************
    //region:Annotations
    //************************************************************************
    @IntDef({GAIN_MODE_LOW, GAIN_MODE_HIGH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GainMode {}

    /**
     * Source-only retention, so the constant set is checked by lint, not at run time.
     */
    @IntDef({BLENDING_MODE_AVERAGE, BLENDING_MODE_MAX, BLENDING_MODE_MASK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BlendingMode {}
    //endregion
}
