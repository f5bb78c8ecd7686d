/*
 * Gathers animation, color, dimension and string resource ids into static int fields, grouped in
 * nested abstract classes that can't be built directly and are read through static access. Each
 * field copies its value from the matching generated constant when its class is first loaded.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AnimRes {
    public static int enter = com.miberen.mapapp.R.anim.enter;
    public static int exit = com.miberen.mapapp.R.anim.exit;
    public static int slide_in_left = com.miberen.mapapp.R.anim.slide_in_left;
    public static int slide_in_right = com.miberen.mapapp.R.anim.slide_in_right;
    public static int slide_out_left = com.miberen.mapapp.R.anim.slide_out_left;
    public static int slide_out_right = com.miberen.mapapp.R.anim.slide_out_right;
    /**
     * Anim repeats enter and exit from the same sources as the outer fields, so AnimRes.enter and
     * Anim.enter hold equal ids.
     */
    public static abstract class Anim {
        public static int enter = com.miberen.mapapp.R.anim.enter;
        public static int exit = com.miberen.mapapp.R.anim.exit;
    }
    public static abstract class ColorRes {
        public static int menuGroupLabel = com.miberen.mapapp.R.color.menu_group_label;
    }
    public static abstract class DimenRes {
        public static int menuGroupPadding = com.miberen.mapapp.R.dimen.menu_group_padding;
    }
    public static abstract class ResStrings {
        public static int delete = com.miberen.mapapp.R.string.delete;
        public static int nameHint = com.miberen.mapapp.R.string.nameHint;
        public static int menuGroupMapFiles = com.miberen.mapapp.R.string.menu_group_map_files;
    }
}
