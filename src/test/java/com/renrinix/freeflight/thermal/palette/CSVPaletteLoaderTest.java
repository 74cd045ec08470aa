/*
 * Tests CSVPaletteLoader. getPalettes lists the bundled asset palettes in asset order, then the
 * CSV files in Downloads/palettes, and skips a malformed file. readPaletteFromString parses
 * semicolon-separated text: a header row naming the key column (kelvin or percent), then r;g;b and
 * optional blendmode and gain columns. It returns null for malformed text. A palette written by
 * writePaletteToString must read back under a locale whose decimal separator is a comma.
 */
package com.renrinix.freeflight.thermal.palette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CSVPaletteLoaderTest {

    @Test
    public void loadsAssetsInOrderThenDownloadsAndSkipsMalformedFiles() throws Exception {
        // External storage is reported as mounted before the public Downloads directory is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "palettes");
        dir.mkdirs();
        // The header has four columns but the row has only three values. This file must be
        // skipped, so it is absent from the expected names.
        write(new File(dir, "broken.csv"), "percent;r;g;b\n0;0;0\n");
        // This header differs from the other palettes ("k;red;green;blue"), yet the file is
        // expected to load. It is named after its file without ".csv".
        write(new File(dir, "mine.csv"), "k;red;green;blue\n300;1;2;3\n310;4;5;6\n");
        // The list is built once per process; the app's start may have built it already.
        Field loaded = CSVPaletteLoader.class.getDeclaredField("sPalettes");
        loaded.setAccessible(true);
        // Clearing the static cache makes getPalettes build the list again, so it picks up the
        // files just written.
        loaded.set(null, null);

        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        for (Palette palette : CSVPaletteLoader.getPalettes(context)) {
            names.add(palette.name());
        }
        List<String> expected = new ArrayList<>();
        // The expected order is the assets' listing order with ".csv" removed, then the palette
        // from Downloads appended at the end.
        for (String file : context.getAssets().list("palettes")) {
            expected.add(file.substring(0, file.length() - ".csv".length()));
        }
        expected.add("mine");
        assertEquals(expected, names);
        // "Full Range" is one of the bundled palettes, which shows the asset list was not empty.
        assertEquals(true, names.contains("Full Range"));
    }

    @Test
    public void coloursValuesAsTheCsvSays() throws Exception {
        // A palette keyed by kelvin: 273 is blue, 298 is green and 313 is red.
        Palette temp = CSVPaletteLoader.readPaletteFromString("temp;r;g;b\n273;0;0;255\n298;0;255;0\n313;255;0;0\n");
        // The palette is computed before it colours any values.
        temp.compute(1);
        int[] argb = new int[3];
        // Inputs are in 64ths of a kelvin. 298 × 64 lands exactly on the green stop. 100 (about
        // 1.6 K) lies below the first stop and gets blue. 400 × 64 lies above the last stop and
        // gets red. Every output is opaque (alpha FF).
        temp.processRGB(new int[] {298 * 64, 100, 400 * 64}, argb);
        assertEquals(0xFF00FF00, argb[0]);
        assertEquals(0xFF0000FF, argb[1]);
        assertEquals(0xFFFF0000, argb[2]);

        // The first row's "mask" and "low" cells set the palette's blending and gain modes; the
        // last row leaves those cells empty.
        Palette percent = CSVPaletteLoader.readPaletteFromString("percent;r;g;b;blendmode;gain\n0;0;0;0;mask;low\n100;255;255;255;;\n");
        assertEquals(Palette.BLENDING_MODE_MASK, percent.getBlendingMode());
        assertEquals(Palette.GAIN_MODE_LOW, percent.getGainMode());
        // 100 percent is the last stop, so it maps to opaque white.
        assertEquals(0xFFFFFFFF, percent.getColorFromPercent(100.0));
    }

    @Test
    public void aWrittenPercentPaletteReadsBackWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The French locale writes decimals with a comma, so 37.5 tests that the written text
        // reads back correctly.
        Locale.setDefault(Locale.FRANCE);
        try {
            Palette percent = CSVPaletteLoader.readPaletteFromString("percent;r;g;b\n0;0;0;0\n37.5;10;20;30\n100;255;255;255\n");
            percent.compute(1);
            Palette again = CSVPaletteLoader.readPaletteFromString(CSVPaletteLoader.writePaletteToString(percent));
            // The round trip must keep every percent stop, including 37.5.
            assertEquals(percent.getPercentMap().keySet(), again.getPercentMap().keySet());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void rejectsMalformedCsv() {
        // The header has only r and g, with no b column.
        assertNull(CSVPaletteLoader.readPaletteFromString("percent;r;g\n0;0;0\n"));
        // An extra temp column after percent is rejected.
        assertNull(CSVPaletteLoader.readPaletteFromString("percent;temp;r;g;b\n0;0;0;0;0\n"));
        // A colour cell that is not a number.
        assertNull(CSVPaletteLoader.readPaletteFromString("percent;r;g;b\n0;0;x;0\n"));
        // Empty text has no header at all.
        assertNull(CSVPaletteLoader.readPaletteFromString(""));
    }

    /**
     * Writes the text and closes the writer, so the file is complete before the loader reads it.
     */
    private static void write(File file, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
