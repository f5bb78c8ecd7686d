/*
 * Collects dimension resource ids for map line widths into static int fields, each copied from its
 * generated constant when the class is first loaded. The entries cover a wide grid line, width
 * limits for each kind of line and default widths for each style.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class DimenIds {
    public static int grid_wide_line_width = com.miberen.mapapp.R.dimen.grid_wide_line_width;
    /**
     * The max_ ids here and the min_ ids below form one pair per line kind: live track, location
     * overlay, route, route navigation and track.
     */
    public static int max_live_track_line_width = com.miberen.mapapp.R.dimen.max_live_track_line_width;
    public static int max_loc_overlay_line_width = com.miberen.mapapp.R.dimen.max_loc_overlay_line_width;
    public static int max_route_line_width = com.miberen.mapapp.R.dimen.max_route_line_width;
    public static int max_route_nav_line_width = com.miberen.mapapp.R.dimen.max_route_nav_line_width;
    public static int max_track_line_width = com.miberen.mapapp.R.dimen.max_track_line_width;
    public static int min_live_track_line_width = com.miberen.mapapp.R.dimen.min_live_track_line_width;
    public static int min_loc_overlay_line_width = com.miberen.mapapp.R.dimen.min_loc_overlay_line_width;
    public static int min_route_line_width = com.miberen.mapapp.R.dimen.min_route_line_width;
    public static int min_route_nav_line_width = com.miberen.mapapp.R.dimen.min_route_nav_line_width;
    public static int min_track_line_width = com.miberen.mapapp.R.dimen.min_track_line_width;
    /**
     * Default widths: the grid default is named differently from the pref_*_style_line_width
     * entries that follow for the five line styles.
     */
    public static int pref_grid_line_default = com.miberen.mapapp.R.dimen.pref_grid_line_default;
    public static int pref_live_track_style_line_width = com.miberen.mapapp.R.dimen.pref_live_track_style_line_width;
    public static int pref_loc_overlay_style_line_width = com.miberen.mapapp.R.dimen.pref_loc_overlay_style_line_width;
    public static int pref_route_nav_style_line_width = com.miberen.mapapp.R.dimen.pref_route_nav_style_line_width;
    public static int pref_route_style_line_width = com.miberen.mapapp.R.dimen.pref_route_style_line_width;
    public static int pref_track_style_line_width = com.miberen.mapapp.R.dimen.pref_track_style_line_width;
}
