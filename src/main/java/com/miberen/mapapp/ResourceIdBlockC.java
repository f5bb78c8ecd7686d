/*
 * Exposes resource ids as public static ints: some are numeric literals, others come from the
 * generated R.plurals class.
 */
package com.miberen.mapapp;

/**
 * Resource identifiers.
 */
public abstract class ResourceIdBlockC {
    /**
     * These literal values are fixed when this class compiles and do not change if the generated R
     * ids change.
     */
    public static int res2131755009 = 2131755009;
    public static int res2131755010 = 2131755010;
    public static int res2131755011 = 2131755011;
    public static int res2131755012 = 2131755012;
    public static int res2131755014 = 2131755014;
    public static int res2131755018 = 2131755018;
    public static int res2131755019 = 2131755019;
    public static int res2131755021 = 2131755021;
    public static int res2131755023 = 2131755023;
    public static int res2131755025 = 2131755025;
    public static int res2131755026 = 2131755026;
    /**
     * These plural ids are read from R, so they take whatever values the build generates.
     */
    public static int folderCount = com.miberen.mapapp.R.plurals.folderCount;
    public static int trackSegmentsPlural = com.miberen.mapapp.R.plurals.trackSegmentsPlural;
    public static int track_count = com.miberen.mapapp.R.plurals.track_count;
    public static int tracksPlural = com.miberen.mapapp.R.plurals.tracksPlural;
    public static int waypoint_count = com.miberen.mapapp.R.plurals.waypoint_count;
}
