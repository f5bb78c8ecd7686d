/*
 * Holds static layout resource ids taken from the generated R class, one per field. The abstract
 * class is never instantiated and serves only as a named place to read these ids from.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class LayoutRes {
    public static int activity_lcf = com.miberen.mapapp.R.layout.activity_lcf;
    public static int datafield_view = com.miberen.mapapp.R.layout.datafield_view;
    public static int dlg_add_track = com.miberen.mapapp.R.layout.dlg_add_track;
    public static int fragment_map_legend = com.miberen.mapapp.R.layout.fragment_map_legend;
    /**
     * The legend_ fields name the layout resources whose names begin with legend_, and each field
     * name matches its resource name.
     */
    public static int legend_child_item = com.miberen.mapapp.R.layout.legend_child_item;
    public static int legend_child_text = com.miberen.mapapp.R.layout.legend_child_text;
    public static int legend_config_features = com.miberen.mapapp.R.layout.legend_config_features;
    public static int legend_config_route = com.miberen.mapapp.R.layout.legend_config_route;
    public static int legend_config_track = com.miberen.mapapp.R.layout.legend_config_track;
    public static int legend_config_waypoint = com.miberen.mapapp.R.layout.legend_config_waypoint;
    public static int legend_feature_header = com.miberen.mapapp.R.layout.legend_feature_header;
    public static int legend_feature_item = com.miberen.mapapp.R.layout.legend_feature_item;
    public static int legend_group = com.miberen.mapapp.R.layout.legend_group;
    /**
     * This field name drops the underscore that the resource name has, so searches for the
     * resource name will not find it here.
     */
    public static int listitemWaypoint = com.miberen.mapapp.R.layout.listitem_waypoint;
    public static int map_status_fragment = com.miberen.mapapp.R.layout.map_status_fragment;
    public static int selectable_image_view = com.miberen.mapapp.R.layout.selectable_image_view;
}
