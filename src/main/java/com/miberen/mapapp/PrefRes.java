package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class PrefRes {
    public static int b = com.miberen.mapapp.R.xml.preferences;
    public static int e = com.miberen.mapapp.R.xml.prefs_map;
    public static int g = com.miberen.mapapp.R.xml.prefs_general;
    public static int i = com.miberen.mapapp.R.xml.prefs_gps;
    public static int j = com.miberen.mapapp.R.xml.prefs_units;
    public static int k = com.miberen.mapapp.R.xml.prefs_display;
    public static int l = com.miberen.mapapp.R.xml.prefs_layers;
    public static int m = com.miberen.mapapp.R.xml.prefs_cache;
    public static int n = com.miberen.mapapp.R.xml.prefs_navigation;
    public static int u = com.miberen.mapapp.R.xml.prefs_tracks;
    public static int v = com.miberen.mapapp.R.xml.prefs_routes;
    public static int x = com.miberen.mapapp.R.xml.prefs_sensors;
}
