/*
 * Holds static layout resource ids from the generated R class, one field per layout, named as the
 * resource.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class MapAppLayouts {
    public static int activity_select_location_from_map = com.miberen.mapapp.R.layout.activity_select_location_from_map;
    public static int activity_set_image_frame = com.miberen.mapapp.R.layout.activity_set_image_frame;
    public static int activity_start = com.miberen.mapapp.R.layout.activity_start;
    public static int bulk_download_progress = com.miberen.mapapp.R.layout.bulk_download_progress;
}
