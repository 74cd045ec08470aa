package com.renrinix.shadows;

import android.graphics.PointF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric shadow standing in for the native thermal renderer (libvipera): it draws nothing.
 * It keeps the texts it is told to draw over the picture (the min and max legend, or the info
 * line) so that they can be read back, and the camera sizes of its description; the coordinate
 * query maps a point of the view (0 to 1) onto the camera's picture, as a renderer without
 * distortion would. Its other native methods keep Robolectric's empty bodies.
 */
@Implements(className = "com.renrinix.vipera.ViperaJNI", isInAndroidSdk = false)
public class ShadowViperaJNI {

    private static final Pattern SENSOR_SIZE = Pattern.compile("\"width\":\\s*(\\d+),\\s*\"height\":\\s*(\\d+)");

    private static int[][] sCameraSizes = new int[0][];
    private static boolean sLegendEnabled;
    private static String sLegendMin = "";
    private static String sLegendMax = "";
    private static boolean sInfoEnabled;
    private static String sInfo = "";

    @Implementation
    protected static synchronized void init(String params, int thermalDataType, int thermalChromaSubsampling,
                                            int width, int height, byte[] textData, int textWidth) {
        List<int[]> sizes = new ArrayList<>();
        Matcher matcher = SENSOR_SIZE.matcher(params);
        while (matcher.find()) {
            sizes.add(new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))});
        }
        sCameraSizes = sizes.toArray(new int[0][]);
    }

    @Implementation
    protected static synchronized PointF getInputCoordinates(int idx, PointF viewCoordinates) {
        if (idx < 0 || idx >= sCameraSizes.length) {
            return new PointF(viewCoordinates.x, viewCoordinates.y);
        }
        int[] size = sCameraSizes[idx];
        return new PointF(clamp(viewCoordinates.x * size[0], size[0] - 1), clamp(viewCoordinates.y * size[1], size[1] - 1));
    }

    private static float clamp(float value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    @Implementation
    protected static synchronized void enableLegend(int enable) {
        sLegendEnabled = enable != 0;
    }

    @Implementation
    protected static synchronized void setLegend(byte[] minStr, int minR, int minG, int minB,
                                                 byte[] maxStr, int maxR, int maxG, int maxB) {
        sLegendMin = text(minStr);
        sLegendMax = text(maxStr);
    }

    @Implementation
    protected static synchronized void enableInfo(int enable) {
        sInfoEnabled = enable != 0;
    }

    @Implementation
    protected static synchronized void setInfo(byte[] infoStr, int infoR, int infoG, int infoB) {
        sInfo = text(infoStr);
    }

    private static String text(byte[] nulTerminated) {
        int length = 0;
        while (length < nulTerminated.length && nulTerminated[length] != 0) {
            length++;
        }
        return new String(nulTerminated, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * @return the texts drawn over the picture now: the legend's min and max, then the info line
     */
    public static synchronized List<String> getShownTexts() {
        List<String> texts = new ArrayList<>();
        if (sLegendEnabled) {
            texts.add(sLegendMin);
            texts.add(sLegendMax);
        }
        if (sInfoEnabled) {
            texts.add(sInfo);
        }
        return texts;
    }
}
