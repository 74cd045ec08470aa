/*
 * Parses thermal metadata strings. An alignment string of three comma-separated floats becomes an
 * EulerAngles, and a scale string becomes a double. Each parse failure is caught and its stack
 * trace printed; the result is then null for alignment and 1.0 for scale.
 */
package com.renrinix.freeflight.thermal;

import android.support.annotation.Nullable;

import com.renrinix.freeflight.piloting.model.bebop.EulerAngles;

import java.util.Locale;
import java.util.Scanner;

public class SessionMetadataParser {
    public static final double THERMAL_DEFAULT_SCALE_FACTOR = 1.0;

    @Nullable
    public static EulerAngles getEulerAngles(@Nullable String alignment) {
        EulerAngles result = null;
        try {
            Scanner alignmentScan = new Scanner(alignment);
            // The US locale makes '.' the decimal mark, which keeps numbers apart from the ','
            // delimiter.
            alignmentScan.useLocale(Locale.US);
            alignmentScan.useDelimiter(",");
            // Yaw is encoded first in the metadata, followed by pitch and roll
            final float yaw = alignmentScan.nextFloat();
            final float pitch = alignmentScan.nextFloat();
            final float roll = alignmentScan.nextFloat();
            alignmentScan.close();
            // The constructor takes pitch first, so the values are reordered: "10,2,-1" gives yaw
            // 10, pitch 2 and roll -1.
            result = new EulerAngles(pitch, yaw, roll);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public static double getScaleFactor(@Nullable String scale) {
        double result = THERMAL_DEFAULT_SCALE_FACTOR;
        try {
            // A null string or non-numeric text throws, and the 1.0 default is returned.
            result = Double.parseDouble(scale);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
