package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class PrefsXml {
    public static int defaultPrefs = com.miberen.mapapp.R.xml.default_prefs;
    public static int waypointPrefs = com.miberen.mapapp.R.xml.waypoint_prefs;
}
