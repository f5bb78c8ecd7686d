/*
 * Exposes layout resource ids for the dialogs, list items, widget and screens named here as static
 * int fields. Each is copied from its generated layout constant when the class is first loaded.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AppLayouts {
    public static int dateRangeDialog = com.miberen.mapapp.R.layout.date_range_dialog;
    public static int exportDialog = com.miberen.mapapp.R.layout.export_dialog;
    public static int exportFormatItem = com.miberen.mapapp.R.layout.export_format_item;
    public static int floatSeekBarPreferenceWidget = com.miberen.mapapp.R.layout.float_seek_bar_preference_widget;
    public static int map_legend_webview = com.miberen.mapapp.R.layout.map_legend_webview;
    public static int systemCheckActivity = com.miberen.mapapp.R.layout.system_check_activity;
    public static int systemCheckItem = com.miberen.mapapp.R.layout.system_check_item;
}
