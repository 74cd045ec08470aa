/*
 * Two string keys, in reverse-domain form, that name the thermal alignment and scale-factor
 * metadata entries.
 */
package com.renrinix.freeflight.thermal;

public class ReplaySessionMetadataConstants {

    public static final String THERMAL_METADATA_ALIGNMENT = "com.renrinix.thermal.alignment";
    public static final String THERMAL_METADATA_SCALE_FACTOR = "com.renrinix.thermal.scalefactor";

}
