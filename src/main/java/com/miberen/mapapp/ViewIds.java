/*
 * Holds view ids from R.id in static int fields so views can be looked up through this class, for
 * example with findViewById. The fields are set when the class is initialized and are not final,
 * so they are no compile-time constants.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class ViewIds {
    /**
     * Field names copy the R.id names as they stand, mixing snake_case and camelCase. If an id is
     * renamed in a layout, it must be renamed here too, or this class no longer compiles.
     */
    public static int btBack = com.miberen.mapapp.R.id.btBack;
    public static int btIcon = com.miberen.mapapp.R.id.btIcon;
    public static int btPhoto = com.miberen.mapapp.R.id.btPhoto;
    public static int bt_fav = com.miberen.mapapp.R.id.bt_fav;
    public static int endText = com.miberen.mapapp.R.id.endText;
    public static int etDesc = com.miberen.mapapp.R.id.etDesc;
    public static int etName = com.miberen.mapapp.R.id.etName;
    public static int folderGroup = com.miberen.mapapp.R.id.folderGroup;
    public static int ivPhotoThumb = com.miberen.mapapp.R.id.ivPhotoThumb;
    public static int layer_toggle_container = com.miberen.mapapp.R.id.layer_toggle_container;
    public static int map_label_container = com.miberen.mapapp.R.id.map_label_container;
    public static int mapview = com.miberen.mapapp.R.id.mapview;
    public static int progress = com.miberen.mapapp.R.id.progress;
    public static int rvIcons = com.miberen.mapapp.R.id.rvIcons;
    public static int spFolder = com.miberen.mapapp.R.id.spFolder;
    public static int tutorialView = com.miberen.mapapp.R.id.tutorialView;
    public static int tvLocation = com.miberen.mapapp.R.id.tvLocation;
    public static int tvTitle = com.miberen.mapapp.R.id.tvTitle;
    public static int tv_map_label = com.miberen.mapapp.R.id.tv_map_label;
    public static int viewFlipper = com.miberen.mapapp.R.id.viewFlipper;
    public static int viewSwitcherPhoto = com.miberen.mapapp.R.id.viewSwitcherPhoto;
}
