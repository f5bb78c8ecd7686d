/*
 * Holds color resource ids for the default grid line and the live track, route and track line
 * styles, each copied into a static field at class load.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class ColorIds {
    public static int def_grid_line_color = com.miberen.mapapp.R.color.def_grid_line_color;
    public static int pref_live_track_style_line_color = com.miberen.mapapp.R.color.pref_live_track_style_line_color;
    public static int pref_route_style_line_color = com.miberen.mapapp.R.color.pref_route_style_line_color;
    public static int pref_track_style_line_color = com.miberen.mapapp.R.color.pref_track_style_line_color;
}
