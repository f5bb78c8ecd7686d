/*
 * Gathers the app's color and dimension resource ids as static fields, grouped like R's own color
 * and dimen classes, so that overlay code can name them through this class. Each field is read
 * from R when its nested class is first initialized.
 */
package app.overlay;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    /**
     * These fields are not final, so they are not constant expressions and cannot serve as case
     * labels; code can also reassign them.
     */
    public static abstract class ColorRes {
        public static int balloon_background = com.miberen.mapapp.R.color.balloon_background;
        public static int balloon_stroke = com.miberen.mapapp.R.color.balloon_stroke;
        public static int balloon_text = com.miberen.mapapp.R.color.balloon_text;
        public static int label_background = com.miberen.mapapp.R.color.label_background;
        public static int label_text = com.miberen.mapapp.R.color.label_text;
        public static int location_outline = com.miberen.mapapp.R.color.location_outline;
        public static int marker_primary = com.miberen.mapapp.R.color.marker_primary;
        public static int marker_secondary = com.miberen.mapapp.R.color.marker_secondary;
    }
    /**
     * These ids name dimension resources, not pixel sizes; they must be resolved through Resources
     * before use.
     */
    public static abstract class DimenRes {
        public static int balloon_offset = com.miberen.mapapp.R.dimen.balloon_offset;
        public static int label_max_width = com.miberen.mapapp.R.dimen.label_max_width;
        public static int label_text_size = com.miberen.mapapp.R.dimen.label_text_size;
        public static int marker_radius = com.miberen.mapapp.R.dimen.marker_radius;
        public static int marker_stroke_width = com.miberen.mapapp.R.dimen.marker_stroke_width;
        public static int outline_width = com.miberen.mapapp.R.dimen.outline_width;
        public static int overlay_margin = com.miberen.mapapp.R.dimen.overlay_margin;
        public static int padding = com.miberen.mapapp.R.dimen.padding;
        public static int view_inset = com.miberen.mapapp.R.dimen.view_inset;
    }
}
