package com.renrinix.freeflight;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.renrinix.freeflightthermal";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ff4Thermal";
    public static final String COUNTRY_CODE = null;
    public static final int OBB_FILE_SIZE_IN_BYTES = 58391690;
    public static final int VERSION_CODE = 30004201;
    public static final String VERSION_NAME = "3.0.4";
    public static final int OBB_VERSION_CODE = 30003201;
    public static final String FLAVOR_declination = "thermal";
    public static final String FLAVOR_version = "ff4";
    public static final boolean THERMAL_AVAILABLE = Boolean.parseBoolean("true");
    public static final boolean FLIGHT_PLAN_AVAILABLE = Boolean.parseBoolean("false");
    public static final boolean FLIGHT_DIRECTOR_AVAILABLE = Boolean.parseBoolean("false");
    public static final boolean FOLLOW_ME_WITH_PROMO_CODE_ONLY = Boolean.parseBoolean("true");
    public static final boolean SHOULD_DOWNLOAD_OBB_FILE = Boolean.parseBoolean("true");
    public static final boolean SHOULD_PURCHASE_FLIGHT_PLAN = Boolean.parseBoolean("true");
    public static final boolean SHOULD_PURCHASE_FLIGHT_DIRECTOR = Boolean.parseBoolean("true");
    public static final boolean SHOULD_PURCHASE_FOLLOW_ME = Boolean.parseBoolean("true");
    public static final String SYNC_ACCOUNT_TYPE = "com.renrinix.freeflightthermal.release";
}
