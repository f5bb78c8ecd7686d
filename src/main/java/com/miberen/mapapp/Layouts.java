/*
 * Collects static layout resource ids from the generated R class under shorter names. Some field
 * names are camelCase forms of the resource name.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class Layouts {
    public static int dialogCheckbox = com.miberen.mapapp.R.layout.dialog_checkbox;
    public static int dialogNameEdit = com.miberen.mapapp.R.layout.dialog_name_edit;
    public static int frag_animated_mapview = com.miberen.mapapp.R.layout.frag_animated_mapview;
    public static int fragmentInfo = com.miberen.mapapp.R.layout.fragment_info;
    public static int itemKeyValue = com.miberen.mapapp.R.layout.item_key_value;
    public static int tc_info_bing = com.miberen.mapapp.R.layout.tc_info_bing;
    public static int tc_info_esri = com.miberen.mapapp.R.layout.tc_info_esri;
}
