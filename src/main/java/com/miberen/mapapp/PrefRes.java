/*
 * Static int fields that copy the ids of preference-screen XML resources from the app's R class,
 * so code can name each screen through this holder.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class PrefRes {
    /**
     * Only this field keeps its resource name unchanged; the fields below turn the snake_case
     * resource name into camelCase, e.g. prefs_map becomes prefsMap.
     */
    public static int preferences = com.miberen.mapapp.R.xml.preferences;
    public static int prefsMap = com.miberen.mapapp.R.xml.prefs_map;
    public static int prefsGeneral = com.miberen.mapapp.R.xml.prefs_general;
    public static int prefsGps = com.miberen.mapapp.R.xml.prefs_gps;
    public static int prefsUnits = com.miberen.mapapp.R.xml.prefs_units;
    public static int prefsDisplay = com.miberen.mapapp.R.xml.prefs_display;
    public static int prefsLayers = com.miberen.mapapp.R.xml.prefs_layers;
    public static int prefsCache = com.miberen.mapapp.R.xml.prefs_cache;
    public static int prefsNavigation = com.miberen.mapapp.R.xml.prefs_navigation;
    public static int prefsTracks = com.miberen.mapapp.R.xml.prefs_tracks;
    public static int prefsRoutes = com.miberen.mapapp.R.xml.prefs_routes;
    public static int prefsSensors = com.miberen.mapapp.R.xml.prefs_sensors;
}
