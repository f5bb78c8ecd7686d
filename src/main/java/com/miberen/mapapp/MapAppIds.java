/*
 * Holds static view id resources from the generated R class, one field per id, under the same
 * name.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class MapAppIds {
    public static int fab = com.miberen.mapapp.R.id.fab;
    public static int img_frame_view = com.miberen.mapapp.R.id.img_frame_view;
    public static int lic_container = com.miberen.mapapp.R.id.lic_container;
    public static int map_fragment = com.miberen.mapapp.R.id.map_fragment;
    public static int prg_bar = com.miberen.mapapp.R.id.prg_bar;
    public static int tv_progress = com.miberen.mapapp.R.id.tv_progress;
}
