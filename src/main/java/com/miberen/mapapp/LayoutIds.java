/*
 * Gives readable names to layout resource ids of the generated R class, so code can refer to these
 * layouts through this abstract holder of static fields alone.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class LayoutIds {
    /**
     * The fields are static but not final, so callers read the value at run time instead of a
     * compiled-in constant. Each field is set once, from R, when the class is first loaded.
     */
    public static int dialogEditWaypoint = com.miberen.mapapp.R.layout.dialog_edit_waypoint;
    public static int dialogMapBBox = com.miberen.mapapp.R.layout.dialog_map_bbox;
    public static int dialog_color_picker = com.miberen.mapapp.R.layout.dialog_color_picker;
    public static int featureInfoSheet = com.miberen.mapapp.R.layout.feature_info_sheet;
    public static int fragmentExpandableList = com.miberen.mapapp.R.layout.fragment_expandable_list;
    public static int fragmentTutorial = com.miberen.mapapp.R.layout.fragment_tutorial;
    public static int fragment_stored_measurements = com.miberen.mapapp.R.layout.fragment_stored_measurements;
    public static int googleLayerInfo = com.miberen.mapapp.R.layout.google_layer_info;
    public static int item_stored_measurement = com.miberen.mapapp.R.layout.item_stored_measurement;
    public static int listItemLayout = com.miberen.mapapp.R.layout.list_item_layout;
    public static int osmAttribution = com.miberen.mapapp.R.layout.osm_attribution;
    public static int routePointList = com.miberen.mapapp.R.layout.route_point_list;
}
