/*
 * Groups resource ids by kind into nested holder classes. Each class copies its static fields from
 * com.miberen.mapapp.R when it is first initialized, so callers read ids such as
 * AppRes.Anim.fadeIn without naming R.
 */
package app.util;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    /**
     * The slide animations come in pairs, one in and one out, for each of the four edges.
     */
    public static abstract class Anim {
        /**
         * The fields are not final, so an assignment changes the id that every later reader gets.
         */
        public static int fadeIn = com.miberen.mapapp.R.anim.fade_in;
        public static int fadeOut = com.miberen.mapapp.R.anim.fade_out;
        public static int slideInBottom = com.miberen.mapapp.R.anim.slide_in_bottom;
        public static int slideInLeft = com.miberen.mapapp.R.anim.slide_in_left;
        public static int slideInRight = com.miberen.mapapp.R.anim.slide_in_right;
        public static int slideInTop = com.miberen.mapapp.R.anim.slide_in_top;
        public static int slideOutBottom = com.miberen.mapapp.R.anim.slide_out_bottom;
        public static int slideOutLeft = com.miberen.mapapp.R.anim.slide_out_left;
        public static int slideOutRight = com.miberen.mapapp.R.anim.slide_out_right;
        public static int slideOutTop = com.miberen.mapapp.R.anim.slide_out_top;
    }
    public static abstract class CommonStrings {
        public static int coord_format_failed = com.miberen.mapapp.R.string.coord_format_failed;
    }
    public static abstract class DimenRes {
        public static int display_scale_base = com.miberen.mapapp.R.dimen.display_scale_base;
    }
    public static abstract class Strings {
        public static int defaultRouteTitle = com.miberen.mapapp.R.string.defaultRouteTitle;
    }
}
