/*
 * Holds XML resource ids from R.xml in static int fields, set when the class is initialized. The
 * last three fields use camelCase names for the snake_case R.xml entries they hold.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class XmlRes {
    public static int prefs_coordinates = com.miberen.mapapp.R.xml.prefs_coordinates;
    public static int prefs_main = com.miberen.mapapp.R.xml.prefs_main;
    public static int prefs_map = com.miberen.mapapp.R.xml.prefs_map;
    public static int prefs_navigation = com.miberen.mapapp.R.xml.prefs_navigation;
    public static int prefs_units = com.miberen.mapapp.R.xml.prefs_units;
    public static int routeNavigationStylePreferences = com.miberen.mapapp.R.xml.route_navigation_style_preferences;
    public static int routeStylePreferences = com.miberen.mapapp.R.xml.route_style_preferences;
    public static int tabletOptionsPreferences = com.miberen.mapapp.R.xml.tablet_options_preferences;
}
