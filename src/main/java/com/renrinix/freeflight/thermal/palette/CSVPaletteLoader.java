/*
 * Loads thermal color palettes from semicolon-separated CSV text and writes them back to that text
 * form. getPalettes gathers every ".csv" entry under the "palettes" asset folder, then under a
 * directory named "palettes" in the public Downloads folder, and names each palette after its file
 * name. It keeps the list in a static field, so only the first call reads anything. Each source is
 * turned into rows of cells by readCsv, then readPalette(List) finds the columns by header name
 * and fills the palette row by row. A file that fails to read or parse is logged and skipped, and
 * if nothing loads a single default palette stands in.
 */
package com.renrinix.freeflight.thermal.palette;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.opencsv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CSVPaletteLoader {

    private static final String TAG = "CSVPaletteLoader";

    /// Singleton object
    private static ArrayList<Palette> sPalettes = null;

    /**
     * Gets the list of palettes.
     * Loads it if not previously loaded.
     * @param context the app context. Used to access the assets
     * @return the list of loaded palettes
     */
    public static ArrayList<Palette> getPalettes(Context context) {
        // Later calls return this same list object, so a palette dropped into Downloads after the
        // first call is not seen, and any change a caller makes to the list is seen by every other
        // caller.
        if (sPalettes != null) {
            return sPalettes;
        }

        // Load the palettes from the assets folder
        sPalettes = new ArrayList<>();

        // An error here only ends the asset scan; the palettes already added stay, and the
        // Downloads scan below still runs.
        try {
            String[] files = context.getAssets().list("palettes");
            if (files != null) {
                for (String filePathName : files) {
                    if (filePathName.endsWith(".csv")) {

                        Log.d(TAG, "Load asset " + filePathName);

                        Palette palette = readPalette(context, "palettes/" + filePathName);

                        if (palette != null) {
                            // Drops the four-character ".csv" suffix, so an asset "iron.csv"
                            // becomes a palette named "iron". The suffix test above is
                            // case-sensitive, so "iron.CSV" is never read.
                            palette.setName(filePathName.substring(0, filePathName.length() - ".csv".length()));
                            sPalettes.add(palette);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read palette list: " + e.getMessage());
        }

        // Load the palettes from the Download folder
        try {
            // Downloads are scanned only when external storage reports MEDIA_MOUNTED. If listFiles
            // returns null the loop throws; the broad catch below turns that into a log line and
            // keeps the palettes read so far.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                for (File file : dir.listFiles()) {
                    // Only an entry named exactly "palettes" is descended into, and its files
                    // follow the same suffix and naming rules as the assets.
                    if (file.getName().equals("palettes")) {
                        for (File filePathName : file.listFiles()) {
                            if (filePathName.getName().endsWith(".csv")) {

                                Log.d(TAG, "Load file: " + filePathName.getPath());

                                Palette palette = readPalette(filePathName);

                                if (palette != null) {
                                    String name = filePathName.getName();
                                    palette.setName(name.substring(0, name.length() - ".csv".length()));
                                    sPalettes.add(palette);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read palette list in Downloads: " + e.getMessage());
        }

        // Add the default palette if no palettes were read
        if (sPalettes.isEmpty()) {
            // Reached only when neither source yielded a parsable palette, so the returned list is
            // never empty.
            Palette defaultPalette = Palette.defaultPalette();
            sPalettes.add(defaultPalette);
        }

        return sPalettes;
    }

    /**
     * Reads one asset palette. A read error and a parse error are logged separately, and both
     * become null so getPalettes skips that asset instead of stopping.
     */
    @Nullable
    private static Palette readPalette(Context context, String assetPathName) {
        try {
            List<String[]> csvLines = readCsv(context, assetPathName);
            return readPalette(csvLines);
        } catch (IOException e) {
            Log.e(TAG, assetPathName + ": CSV read error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, assetPathName + ": Palette loading error: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the asset version, but for a file on external storage; the file path is used in the
     * log lines.
     */
    @Nullable
    private static Palette readPalette(File csvFile) {
        try {
            List<String[]> csvLines = readCsv(csvFile);
            return readPalette(csvLines);
        } catch (IOException e) {
            Log.e(TAG, csvFile.getPath() + ": CSV read error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, csvFile.getPath() + ": Palette loading error: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Parses palette CSV held in a string, going through the same stream parser as files. Any
     * failure is logged and gives null, and no name is set on the result.
     */
    public static Palette readPaletteFromString(String csv) {
        try {
            InputStream csvStream = new ByteArrayInputStream(csv.getBytes("UTF-8"));
            List<String[]> csvLines = readCsv(csvStream);
            return readPalette(csvLines);
        } catch (IOException e) {
            Log.e(TAG, "CSV string read error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Palette string loading error: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * MODE_DYNAMIC_PERCENT writes the percent map; every other mode writes the temperature map.
     * Only the color keys are written, so gain, blending and visibility settings read back from
     * this text stay as Palette.emptyPalette sets them.
     */
    public static String writePaletteToString(Palette palette) {
        switch (palette.getMode()) {
            case Palette.MODE_DYNAMIC_PERCENT:
                return writeDynamicPercentPaletteToString(palette);
            default:
                return writeTempKelvinPaletteToString(palette);
        }
    }


    private static String writeDynamicPercentPaletteToString(Palette palette) {
        String str = "";
        str += String.format("percent;r;g;b\n");
        Map<Double, RgbColor> tempMap = palette.getPercentMap();
        for (Map.Entry<Double, RgbColor> item : tempMap.entrySet()) {
            int R = item.getValue().r & 0xFF;
            int G = item.getValue().g & 0xFF;
            int B = item.getValue().b & 0xFF;
            // Locale.US keeps a dot as the decimal mark, so Double.parseDouble can read it back;
            // %f writes six decimals, so key 12.5 with red gives "12.500000;255;0;0". The 0xFF
            // mask keeps each written channel within 0 to 255.
            str += String.format(Locale.US, "%f;%d;%d;%d\n", item.getKey(), R, G, B);
        }
        return str;
    }


    private static String writeTempKelvinPaletteToString(Palette palette) {
        String str = "";
        str += String.format("temp;r;g;b\n");
        Map<Integer, RgbColor> tempMap = palette.getTempMap();
        for (Map.Entry<Integer, RgbColor> item : tempMap.entrySet()) {
            int R = item.getValue().r & 0xFF;
            int G = item.getValue().g & 0xFF;
            int B = item.getValue().b & 0xFF;
            // Temperature keys are integers, so key 300 with white is written as
            // "300;255;255;255".
            str += String.format(Locale.US, "%d;%d;%d;%d\n", item.getKey(), R, G, B);
        }
        return str;
    }


    /**
     * Transform a list of csv line entries into a palette
     * @param csvLines the list of CSV line entries
     * @return a palette
     * @throws Exception throws an exception if the CSV data is invalid
     */
    private static Palette readPalette(List<String[]> csvLines) throws Exception {
        Palette palette = Palette.emptyPalette();

        // Read the header and determine whether we are in dynamic or static mode

        String[] firstLine = csvLines.get(0);

        // Columns are found by name, in any order and any letter case. For the header
        // "temp;r;g;b", tempIndex is 0, rIndex 1, gIndex 2, bIndex 3 and percentIndex -1. An empty
        // row list makes get(0) throw, which the callers log as a loading error.
        int rIndex = readHeader(firstLine, "r", "red");
        int gIndex = readHeader(firstLine, "g", "green");
        int bIndex = readHeader(firstLine, "b", "blue");
        int percentIndex = readHeader(firstLine, "percent", "percentage", "proportion");
        int tempIndex = readHeader(firstLine, "temp", "temperature", "degree", "degrees", "k", "kelvin");

        // All three color columns must be present, and exactly one key column. The key column
        // found decides whether every row goes to the percent map or to the temperature map.
        if (rIndex == -1 || gIndex == -1 || bIndex == -1) {
            throw new Exception("A color is missing in the CSV header");
        }
        if (percentIndex == -1 && tempIndex == -1) {
            throw new Exception("There is neither percent or temp in the CSV header");
        }
        if (percentIndex != -1 && tempIndex != -1) {
            throw new Exception("percent and temp are both present in the CSV header");
        }

        // These columns are optional; -1 means the setting is left as the empty palette has it.
        int gainIndex = readHeader(firstLine, "gain", "gainmode");
        int blendingIndex = readHeader(firstLine, "blendmode", "blendingmode");
        int visiblePercentIndex = readHeader(firstLine, "visiblepercent", "vispercent");
        int visibleClipMaxIndex = readHeader(firstLine, "visibleclipmax", "visclipmax");
        int minVisibleRatioIndex = readHeader(firstLine, "minvisibleratio", "minvisratio");

        // Remove header line
        csvLines.remove(0);

        boolean firstLineData = true;
        // Each data row must reach every column found in the header. A short row or a value that
        // is not a number throws, and the whole palette is rejected rather than just that row.
        for (String[] csvLine : csvLines) {

            int r = Integer.parseInt(csvLine[rIndex]);
            int g = Integer.parseInt(csvLine[gIndex]);
            int b = Integer.parseInt(csvLine[bIndex]);

            if (percentIndex != -1) {
                double percent = Double.parseDouble(csvLine[percentIndex]);
                palette.insertPercentKey(percent, r, g, b);
            }
            else {
                int temp = Integer.parseInt(csvLine[tempIndex]);

                palette.insertTempKey(temp, r, g, b);
            }

            // The following parameters are checked only on the first line

            if (firstLineData) {
                // Optional settings are read from the first data row only, and values in later
                // rows are ignored. For gain, "low" in any case gives the low mode and any other
                // text, including an empty cell, gives the high mode.
                if (gainIndex != -1) {
                    // 0: low gain, 1: high gain
                    int gainMode = (csvLine[gainIndex].equalsIgnoreCase("low")) ? Palette.GAIN_MODE_LOW : Palette.GAIN_MODE_HIGH;

                    palette.setGainMode(gainMode);
                }

                // "max" and "mask" are matched ignoring case, and every other value falls back to
                // the average mode.
                if (blendingIndex != -1) {
                    int blendingMode;
                    if (csvLine[blendingIndex].equalsIgnoreCase("max")) {
                        blendingMode = Palette.BLENDING_MODE_MAX;
                    }
                    else if (csvLine[blendingIndex].equalsIgnoreCase("mask")) {
                        blendingMode = Palette.BLENDING_MODE_MASK;
                    }
                    else {
                        blendingMode = Palette.BLENDING_MODE_AVERAGE;
                    }

                    palette.setBlendingMode(blendingMode);
                }

                // A value here that is not a number throws, so a bad setting rejects the palette
                // even when its colors parse.
                if (visiblePercentIndex != -1) {
                    int visiblePercent = Integer.parseInt(csvLine[visiblePercentIndex]);
                    palette.setVisiblePercent(visiblePercent);
                }

                if (visibleClipMaxIndex != -1) {
                    int visibleClipMax = Integer.parseInt(csvLine[visibleClipMaxIndex]);
                    palette.setVisibleClipMax(visibleClipMax);
                }

                if (minVisibleRatioIndex != -1) {
                    float minVisibleRatio = Float.parseFloat(csvLine[minVisibleRatioIndex]);
                    palette.setMinVisibleRatio(minVisibleRatio);
                }

                firstLineData = false;
            }
        }

        return palette;
    }

    /**
     * Returns the index of the leftmost header cell that equals any of the given names, ignoring
     * case, or -1 if none does. Cells are compared as they are, so a cell " r" does not match "r".
     */
    private static int readHeader(String[] firstLine, String... queries) {
        for (int i = 0; i < firstLine.length; i++) {
            for (String query : queries) {
                if (firstLine[i].equalsIgnoreCase(query)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Read the CSV lines from an Asset
     * @param context the app context
     * @param assetPathName the path of the asset
     * @return a list containing the values for each CSV line
     * @throws IOException if a read error occurs
     */
    private static List<String[]> readCsv(Context context, String assetPathName) throws IOException {
        // The asset stream is closed in the finally block even when parsing throws.
        AssetManager assetManager = context.getAssets();
        InputStream csvStream = assetManager.open(assetPathName);
        try {
            return readCsv(csvStream);
        } finally {
            csvStream.close();
        }
    }

    /**
     * Read the CSV lines from a file
     * @param csvFile the file
     * @return a list containing the values for each CSV line
     * @throws IOException if a read error occurs
     */
    private static List<String[]> readCsv(File csvFile) throws IOException {
        // Same as the asset reader; the file stream is closed even on a parse error.
        FileInputStream csvStream = new FileInputStream(csvFile);
        try {
            return readCsv(csvStream);
        } finally {
            csvStream.close();
        }
    }

    /**
     * Read the CSV lines from a stream
     * @param csvStream the stream of data
     * @return a list containing the values for each CSV line
     * @throws IOException if a read error occurs
     */
    private static List<String[]> readCsv(InputStream csvStream) throws IOException {
        // Cells are split on ';' and not on ','; each array in the result holds the cells of one
        // row. The reader decodes with the platform default charset.
        InputStreamReader csvStreamReader = new InputStreamReader(csvStream);
        CSVReader csvReader = new CSVReader(csvStreamReader, ';');

        List<String[]> csvLines = new ArrayList<>();

        String[] line;
        while ((line = csvReader.readNext()) != null) {
            csvLines.add(line);
        }

        return csvLines;
    }
}
