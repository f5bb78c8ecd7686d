/*
 * Exposes boolean-resource ids as public static int fields for code that looks resources up by an
 * int id. The first sixteen fields carry fixed integer literals. The fifteen named fields after
 * them copy their values from the generated R.bool class when BoolRes is initialized. All fields
 * are non-final, so any code in the app can overwrite them.
 */
package com.miberen.mapapp;

public abstract class BoolRes {
   /**
    * These literal values stay exactly as written and do not follow the generated R class the way
    * the named fields below do.
    */
   public static int bool_7f050002 = 2131034114;
   public static int bool_7f050003 = 2131034115;
   public static int bool_7f050004 = 2131034116;
   public static int bool_7f05000b = 2131034123;
   public static int bool_7f05000c = 2131034124;
   public static int bool_7f05000d = 2131034125;
   public static int bool_7f05000e = 2131034126;
   public static int bool_7f05000f = 2131034127;
   public static int bool_7f050011 = 2131034129;
   public static int bool_7f050013 = 2131034131;
   public static int bool_7f050015 = 2131034133;
   public static int bool_7f050017 = 2131034135;
   public static int bool_7f050018 = 2131034136;
   public static int bool_7f050019 = 2131034137;
   public static int bool_7f05001a = 2131034138;
   public static int bool_7f05001b = 2131034139;
    /**
     * Each value is copied from R.bool once, when BoolRes is first initialized; reassigning one of
     * these fields changes only this copy and not the resource itself.
     */
    public static int IS_TABLET = com.miberen.mapapp.R.bool.IS_TABLET;
    public static int REPLACE_BATTERY_SETTINGS_PANEL_WITH_PROMPT = com.miberen.mapapp.R.bool.REPLACE_BATTERY_SETTINGS_PANEL_WITH_PROMPT;
    public static int alwaysExplainLocationPermission = com.miberen.mapapp.R.bool.alwaysExplainLocationPermission;
    public static int alwaysShowPermissionRationale = com.miberen.mapapp.R.bool.alwaysShowPermissionRationale;
    public static int computeNavRouteBeforeStart = com.miberen.mapapp.R.bool.computeNavRouteBeforeStart;
    public static int drawerBoolean = com.miberen.mapapp.R.bool.drawerBoolean;
    public static int is_large_screen = com.miberen.mapapp.R.bool.is_large_screen;
    public static int is_tablet = com.miberen.mapapp.R.bool.is_tablet;
    public static int large_ui = com.miberen.mapapp.R.bool.large_ui;
    public static int layout_flavor = com.miberen.mapapp.R.bool.layout_flavor;
    public static int night_theme = com.miberen.mapapp.R.bool.night_theme;
    public static int photo_fab_use_default_icon = com.miberen.mapapp.R.bool.photo_fab_use_default_icon;
    public static int photos_supported = com.miberen.mapapp.R.bool.photos_supported;
    public static int pluginSearchEnabled = com.miberen.mapapp.R.bool.pluginSearchEnabled;
    public static int tablet_mode = com.miberen.mapapp.R.bool.tablet_mode;
}
