/*
 * Two underscore-style string keys that name the thermal alignment and scale-factor metadata
 * entries.
 */
package com.renrinix.freeflight.thermal;

public class StreamSessionMetadataConstants {

    public static final String THERMAL_METADATA_ALIGNMENT = "thermal_alignment";
    public static final String THERMAL_METADATA_SCALE_FACTOR = "thermal_scale_factor";

}
